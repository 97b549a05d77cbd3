/*
 * Toggles the three settings one by one, checks that turning sound effects off leaves the music
 * player running and that turning music off stops it, and that Exit stores all three in the
 * "hrrcfg" record, which loadSettings reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void togglesApplySaveAndLoad() throws Exception {
        Phone.start();
        // Waits until the music, sound 0, is playing.
        Phone.sound(0);
        Object music = Phone.get("GameScreen2", "player");
        // Opens Settings, entry 1 of the main menu; its flags array is read live below.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Object settings = Phone.menu(2);
        boolean[] flags = (boolean[]) Phone.get(settings, "flags");
        // sound effects off: the music plays on
        Phone.key(Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(false, Phone.get("GameScreen", "soundOn"));
        assertSame(music, Phone.get("GameScreen2", "player"));
        // music off, vibration off
        Phone.key(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(false, flags[0]);
        assertEquals(false, flags[1]);
        assertEquals(false, flags[2]);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(false, Phone.get("GameScreen", "musicOn"));
        assertEquals(false, Phone.get("GameScreen", "vibrationOn"));
        // currentSound -1 shows that the music has stopped.
        assertEquals(-1, Phone.get("GameScreen2", "currentSound"));
        // Exit saves them
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        DataInputStream record = (DataInputStream) Phone.call("Game", "readRecord", "hrrcfg");
        // After the leading short the record holds the three settings as booleans.
        record.readShort();
        assertEquals(false, record.readBoolean());
        assertEquals(false, record.readBoolean());
        assertEquals(false, record.readBoolean());
        // the next start reads them
        Phone.set("GameScreen", "musicOn", true);
        // Reading the record again restores musicOn to the saved false.
        Phone.call("GameScreen", "loadSettings", (Object) null);
        assertEquals(false, Phone.get("GameScreen", "musicOn"));
    }
}
