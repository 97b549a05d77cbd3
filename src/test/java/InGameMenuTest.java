import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void resumeRestartAndQuit() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
        assertEquals(3, Phone.get(Phone.menu(0), "itemCount"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.state());
        // Restart: the same level from its start
        Phone.place(Phone.player(), 300, 66);
        Phone.key(Phone.LEFT_SOFT, Phone.FIRE);
        Phone.playing();
        assertEquals(16, Phone.get(Phone.player(), "x"));
        // Quit: a score of 0 goes straight to the main menu
        Phone.key(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        Phone.until(() -> Phone.state() == 2);
        assertEquals(7, Phone.get(Phone.menu(0), "itemCount"));
    }
}
