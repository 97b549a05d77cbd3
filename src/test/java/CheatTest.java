/*
 * Enters the cheat code on the main menu, checks that only its sixth digit opens the overlay and
 * that the overlay swallows the next key, then checks that '#' followed by '*' in a game turns
 * damage on and reaches state 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void codeShowsOverlayAndUnlocksDamageAndLevelEnd() throws Exception {
        Phone.start();
        Phone.key('1', '3', '0', '1', '3');
        assertEquals(false, Phone.get("GameScreen", "cheatUnlocked"));
        // openMenus 0x41 is the main menu value 1 together with the overlay.
        Phone.key('0');
        assertEquals(0x41, Phone.get("GameScreen", "openMenus"));
        // the next key only hides the overlay
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("GameScreen", "openMenus"));
        assertEquals(0, Phone.get(Phone.menu(0), "selected"));
        Phone.newGame(0);
        Phone.key('#');
        assertEquals(false, Phone.get("GameScreen", "damageOn"));
        // '#' alone changed nothing, so the pair is what counts.
        Phone.key('#', '*');
        assertEquals(true, Phone.get("GameScreen", "damageOn"));
        assertEquals(8, Phone.state());
    }
}
