/*
 * Checks moving the main menu cursor, opening Settings and backing out of it, hiding the menu with
 * a second Back, and that the first key afterwards only shows the menu again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorMovesOkOpensBackHides() throws Exception {
        Phone.start();
        Object menu = Phone.menu(0);
        Phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.get(menu, "selected"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.get(menu, "selected"));
        // Settings
        Phone.key(Phone.FIRE);
        // Settings replaces the main menu value 1 with 4.
        assertEquals(4, Phone.get("GameScreen", "openMenus"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.get("GameScreen", "openMenus"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(false, Phone.get("GameScreen", "menuOpen"));
        // the first key reveals it again and does nothing else
        Phone.key(Phone.DOWN);
        assertEquals(true, Phone.get("GameScreen", "menuOpen"));
        assertEquals(1, Phone.get(menu, "selected"));
        // up from the top wraps to Exit
        Phone.key(Phone.UP, Phone.UP);
        assertEquals(5, Phone.get(menu, "selected"));
    }
}
