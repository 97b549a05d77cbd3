/*
 * Checks the state right after start: sprite set 0, all seven shared frames, the progress value, a
 * main menu without Continue, eight sounds and current sound 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashSharedFramesMenuAndMusic() throws Exception {
        Phone.start();
        assertEquals(0, (byte) Phone.get("GameScreen", "spriteSet"));
        for (Object frame : (Object[]) Phone.get("GameScreen", "frames")) {
            assertNotNull(frame);
        }
        // Seven matches the seven sheets MakeData writes into gr.pak.
        assertEquals(7, ((Object[]) Phone.get("GameScreen", "frames")).length);
        assertEquals(126, Phone.get("GameScreen", "progressPercent"));
        // no save yet: no Continue
        assertEquals(6, Phone.get(Phone.menu(0), "itemCount"));
        assertEquals("New game", ((String[]) Phone.get(Phone.menu(0), "items"))[0]);
        // Eight is the number of records in snd.pak.
        assertEquals(8, ((byte[][]) Phone.get("GameScreen2", "soundData")).length);
        assertEquals(0, Phone.get("GameScreen2", "currentSound"));
    }
}
