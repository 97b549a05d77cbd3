/*
 * Checks sound and vibration during play. After the player fires, it checks sounds 1 and 2 around
 * the walker's kill and a first vibration of 200. When one sound's data is removed, currentSound
 * stays -1 while the shot still flies. With effects and vibration off, a player transition adds
 * neither.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void effectsAndVibrationInPlayAndDeviceFailuresAbsorbed() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.set("GameScreen", "damageOn", false);
        Object walker = Phone.list(5)[0];
        Phone.place(Phone.player(), 100, 66);
        // Hp 5 is below the damage of 10 that MakeData gives the player shot, so one hit kills.
        Phone.set(walker, "hp", (byte) 5);
        Phone.key(Phone.FIRE);
        Phone.sound(1);
        // the kill: its sound and a vibration
        Phone.until(() -> Phone.get(walker, "state").equals((byte) 3));
        Phone.sound(2);
        assertEquals(200, Phone.vibrations.get(0));
        // a sound the device cannot play is dropped, the shot still flies
        ((byte[][]) Phone.get("GameScreen2", "soundData"))[1] = null;
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.count(0) == 1);
        // The pause lets the attempt to play the emptied sound finish before currentSound is read.
        Thread.sleep(300);
        assertEquals(-1, Phone.get("GameScreen2", "currentSound"));
        // without sound effects and vibration: neither
        Phone.set("GameScreen", "soundOn", false);
        Phone.set("GameScreen", "vibrationOn", false);
        Phone.call(Phone.player(), "transition", 3);
        Thread.sleep(300);
        assertEquals(-1, Phone.get("GameScreen2", "currentSound"));
        assertEquals(1, Phone.vibrations.size());
        assertTrue(Phone.get("GameScreen2", "player") == null);
    }
}
