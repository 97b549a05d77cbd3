/*
 * Checks that the horizontal platform moves a player standing on it, that the vertical one moves
 * along y, and that standing on the breaking one sends it down to y 128 and leaves debris.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {

    @Test
    public void platformsMoveCarryAndBreak() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Object player = Phone.player();
        // List 6 holds the breaking, the vertical and the horizontal platform in that order.
        Object breaking = Phone.list(6)[0];
        Object lift = Phone.list(6)[1];
        Object ferry = Phone.list(6)[2];
        Phone.set("GameScreen", "damageOn", false);
        // the horizontal one carries the player
        Phone.place(player, 950, 66);
        // Enemy.target becomes the platform the player stands on.
        Phone.until(() -> Phone.get("Enemy", "target") == ferry);
        int x = (int) Phone.get(player, "x");
        Phone.until(() -> (int) Phone.get(player, "x") != x);
        // the vertical one moves along y
        Phone.place(player, 850, 66);
        int y = (int) Phone.get(lift, "y");
        Phone.until(() -> (int) Phone.get(lift, "y") != y);
        // standing on the breaking one breaks it
        Phone.place(player, 760, 66);
        Phone.until(() -> Phone.get("Enemy", "target") == breaking);
        // The broken platform ends at y 128, and list 1 holds its debris.
        Phone.until(() -> Phone.get(breaking, "y").equals(128));
        assertTrue(Phone.count(1) > 0);
    }
}
