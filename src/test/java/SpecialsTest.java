/*
 * Fires each of the first four specials at the walker, then checks that a stunned walker beyond
 * the hover enemy recovers while a special hits the hover. Each round sets one bit of pendingMask,
 * waits for player state 0 and presses 7. It then waits for the walker to reach state 5 and for
 * attackPhase to return to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialsTest {

    @Test
    public void beamSwarmColumnAndRainHitTheNearestEnemy() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.set("GameScreen", "damageOn", false);
        Object player = Phone.player();
        Object walker = Phone.list(5)[0];
        for (int bit = 0; bit < 4; bit++) {
            Phone.call(walker, "setAction", 1);
            // Hp 100 keeps the walker alive through the hit, so savedHp can be compared.
            Phone.set(walker, "hp", (byte) 100);
            Phone.place(player, (int) Phone.get(walker, "x") - 50, 66);
            Phone.set("Enemy", "pendingMask", (short) (1 << bit));
            Phone.until(() -> Phone.get(player, "state").equals((byte) 0));
            Phone.key('7');
            // a hit: state 5 with hp 1, the rest kept in savedHp
            Phone.until(() -> Phone.get(walker, "state").equals((byte) 5));
            Phone.until(() -> Phone.get("Enemy", "attackPhase").equals((byte) -1));
            assertTrue((byte) Phone.get(walker, "savedHp") < 100);
        }
        // the walker, stunned beyond the other enemy, recovers during an attack on that one
        Object hover = Phone.list(5)[1];
        Phone.set(hover, "hp", (byte) 100);
        Phone.place(player, (int) Phone.get(hover, "x") - 40, 66);
        Phone.set(walker, "position", (short) ((int) Phone.get(hover, "x") + 40));
        Phone.place(walker, (int) Phone.get(hover, "x") + 40, 66);
        Phone.until(() -> Phone.get(player, "state").equals((byte) 0));
        // Setting stateStartTick 3500 ms back makes the walker's stun that old, so it can end
        // during the next attack.
        Phone.set(walker, "stateStartTick", (long) Phone.get("GameScreen2", "lastFrameTime") - 3500);
        Phone.set("Enemy", "pendingMask", (short) 2);
        Phone.key('7');
        Phone.until(() -> !Phone.get(walker, "state").equals((byte) 5));
        Phone.until(() -> Phone.get("Enemy", "attackPhase").equals((byte) -1));
        assertEquals((byte) 5, Phone.get(hover, "state"));
    }
}
