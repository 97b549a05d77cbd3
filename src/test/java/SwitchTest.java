/*
 * Holding right toward the gate at x 704 must leave the player short of it. Firing beside the
 * switch at 664 passes game states 11 and 3 and leaves the gate at y 96, its range maximum. The
 * spikes at 1056 then put the player in state 3.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchTest {

    @Test
    public void gateBlocksSwitchOpensItHazardHurts() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Object player = Phone.player();
        Object gate = Phone.list(6)[3];
        Phone.place(player, 672, 66);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue((int) Phone.get(player, "x") <= 704 - 22);
        Phone.place(player, 658, 66);
        Phone.until(() -> Phone.get(player, "state").equals((byte) 0));
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.state() == 11);
        Phone.until(() -> Phone.state() == 3);
        assertTrue(Phone.get(gate, "y").equals(96));
        Phone.place(player, 1050, 66);
        Phone.until(() -> Phone.get(player, "state").equals((byte) 3));
    }
}
