import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    static boolean shotOf(int kind) throws Exception {
        for (int i = Phone.count(0); --i >= 0;) {
            if (Phone.get(Phone.list(0)[i], "kind").equals((short) kind)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void patrolTurnShootStrikeAndDie() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Object walker = Phone.list(5)[0];
        Object hover = Phone.list(5)[1];
        Object player = Phone.player();
        // behind the walker, which patrols to 260 and turns
        Phone.set(walker, "position", (short) 240);
        Phone.place(walker, 240, 66);
        Phone.place(player, 200, 66);
        Phone.until(() -> (int) Phone.get(walker, "x") > 250);
        Phone.until(() -> Phone.get(walker, "reversed").equals(true));
        // now facing the player, farther than 20 px: it shoots
        Phone.until(() -> shotOf(41));
        Phone.until(() -> (byte) Phone.get(player, "hp") == 30);
        Phone.until(() -> Phone.count(0) == 0);
        // within 20 px it strikes
        Phone.place(player, (int) Phone.get(walker, "x") - 10, 66);
        Phone.until(() -> (byte) Phone.get(player, "hp") == 25);
        assertTrue(!shotOf(41));
        // a player who jumps out of its reach during the next strike is missed
        Phone.until(() -> Phone.get(walker, "frameCounter").equals(1));
        Phone.place(player, (int) Phone.get(player, "x"), 0);
        Phone.until(() -> !Phone.get(walker, "state").equals((byte) 4));
        assertEquals((byte) 25, Phone.get(player, "hp"));
        // shot by the player it dies: a kill, debris
        Phone.place(player, (int) Phone.get(walker, "x") - 60, 66);
        Phone.set(walker, "hp", (byte) 5);
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.get(walker, "state").equals((byte) 3));
        assertEquals((short) 1, Phone.get("Enemy", "chargeCount"));
        assertTrue(Phone.count(1) > 0);
        // the other one moves along y
        Phone.place(player, 250, 66);
        int y = (int) Phone.get(hover, "y");
        Phone.until(() -> (int) Phone.get(hover, "y") != y);
    }
}
