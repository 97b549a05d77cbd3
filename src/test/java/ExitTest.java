/*
 * Checks that Exit, entry 5 of the main menu without save data, clears Game.instance, sets state
 * 10 and leaves a readable settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitSavesSettingsAndEnds() throws Exception {
        Phone.start();
        Class<?> game = Phone.type("Game");
        Phone.set(Phone.menu(0), "selected", 5);
        Phone.key(Phone.FIRE);
        assertNull(Phone.field(game, "instance").get(null));
        assertEquals(10, Phone.state());
        // Passes as long as the record can be read.
        Phone.call("Game", "readRecord", "hrrcfg");
    }
}
