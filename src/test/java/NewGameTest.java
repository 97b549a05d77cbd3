/*
 * Checks that New game opens a level list, that its first entry loads level 0 with the player at x
 * 16 and sound 6 playing, and that the map and the sky show at two sample pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void levelListLoadsTheChosenLevel() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.get("GameScreen", "openMenus"));
        // maxLevel 0: level 1 and the last entry
        assertEquals(2, Phone.get(Phone.menu(1), "itemCount"));
        Phone.key(Phone.FIRE);
        Phone.playing();
        assertEquals((short) 0, Phone.get("GameScreen", "currentLevel"));
        assertNotNull(Phone.get("GameScreen", "mapLayer"));
        assertEquals(16, Phone.get(Phone.player(), "x"));
        Phone.sound(6);
        // the map layer's floor draws at the bottom of the play view, the sky above it
        Image screen = (Image) Phone.field(GameCanvas.class, "offscreenBuffer").get(Phone.get("Game", "screen"));
        int[] rgb = new int[2];
        Phone.until(() -> {
            // Reads the pixel at (8, 100) into rgb[0] and the one at (64, 10) into rgb[1]; the
            // mask drops the alpha byte before comparing.
            screen.getRGB(rgb, 0, 1, 8, 100, 1, 1);
            screen.getRGB(rgb, 1, 1, 64, 10, 1, 1);
            return (rgb[0] & 0xffffff) == 0x806040 && (rgb[1] & 0xffffff) == 0x4070b0;
        });
    }
}
