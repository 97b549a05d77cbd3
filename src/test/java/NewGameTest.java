import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
    }
}
