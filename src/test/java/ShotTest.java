/*
 * Starts a game with damage off, stands the player at x 540 near the spawner, and waits for the
 * only entry of list 0 to reach state 1.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {

    @Test
    public void spawnerDropsShotsThatStopAtTiles() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.set("GameScreen", "damageOn", false);
        Phone.place(Phone.player(), 540, 66);
        Phone.until(() -> Phone.count(0) == 1);
        Object drop = Phone.list(0)[0];
        Phone.until(() -> Phone.get(drop, "state").equals((byte) 1));
        // The drop's bottom edge must reach y 96, the top of the ground rows.
        assertTrue((int) Phone.get(drop, "y") + (short) Phone.get(drop, "height") >= 96);
        assertTrue(Phone.count(1) > 0);
    }
}
