/*
 * Checks that falling into the pit after the checkpoint costs a life and restarts at x 475, and
 * that dying with no lives left opens the two-entry menu of state 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {

    @Test
    public void aLifeLessAtTheCheckpointThenTitleMenu() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.place(Phone.player(), 475, 66);
        Phone.until(() -> Phone.get("GameScreen", "lastCheckpoint").equals(2));
        // into the pit
        Phone.place(Phone.player(), 765, 66);
        // Moves the first platform of list 6 down to y 128 so nothing holds the player over the
        // pit.
        Phone.set(Phone.list(6)[0], "y", 128);
        Phone.until(() -> Phone.state() == 5);
        Phone.playing();
        assertEquals((byte) 2, Phone.get("GameScreen", "savedStage"));
        assertEquals(475, Phone.get(Phone.player(), "x"));
        // no lives left
        Phone.set("GameScreen", "savedStage", (byte) 0);
        // Saves the zero lives before the death is triggered.
        Phone.call("GameScreen", "saveProgress");
        Phone.call(Phone.player(), "transition", 3);
        Phone.until(() -> Phone.state() == 7);
        assertEquals(2, Phone.get(Phone.menu(0), "itemCount"));
    }
}
