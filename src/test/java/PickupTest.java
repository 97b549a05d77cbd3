/*
 * With damage off, walks the player onto three pickups in turn and checks the gain in hp, the
 * change in savedStage and the special it grants.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {

    @Test
    public void healthLifeAndSpecial() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Object player = Phone.player();
        // Without damage only the pickups change hp.
        Phone.set("GameScreen", "damageOn", false);
        Phone.set(player, "hp", (byte) 30);
        Phone.place(player, 195, 66);
        Phone.until(() -> Phone.get(player, "hp").equals((byte) 35));
        Phone.place(player, 227, 66);
        Phone.until(() -> Phone.get("GameScreen", "savedStage").equals((byte) 4));
        // The special sets pendingMask to 4, fills list 3 with four actors and makes bonus 3.
        Phone.place(player, 347 + 16 * 2, 66);
        Phone.until(() -> Phone.get("Enemy", "pendingMask").equals((short) 4));
        assertEquals(4, Phone.count(3));
        assertEquals((short) 3, Phone.get("Enemy", "bonus"));
    }
}
