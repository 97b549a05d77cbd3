/*
 * Opens help, high scores and about by selecting main menu items 2 to 4. Checks each one's
 * openMenus bit and the line count of menus 3 to 5, and that key 9 returns openMenus to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewsTest {

    @Test
    public void helpScoresAndAboutShowAndAnyKeyReturns() throws Exception {
        Phone.start();
        int[] bits = {8, 16, 32};
        int[] lines = {6, 4, 3};
        for (int i = 0; i < 3; i++) {
            Phone.set(Phone.menu(0), "selected", 2 + i);
            Phone.key(Phone.FIRE);
            assertEquals(bits[i], Phone.get("GameScreen", "openMenus"));
            assertEquals(lines[i], Phone.get(Phone.menu(3 + i), "itemCount"));
            Phone.key('9');
            assertEquals(1, Phone.get("GameScreen", "openMenus"));
        }
        assertEquals("Ann - 80", ((String[]) Phone.get(Phone.menu(4), "items"))[0]);
    }
}
