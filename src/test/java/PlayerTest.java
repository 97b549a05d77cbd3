/*
 * Drives the player with held keys through walking both ways, a jump, looking down and a shot,
 * then a special that fires eight shots without a target, and checks the camera and the lives
 * shown on the HUD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {

    static int x() throws Exception {
        return (int) Phone.get(Phone.player(), "x");
    }

    static int y() throws Exception {
        return (int) Phone.get(Phone.player(), "y");
    }

    @Test
    public void walkJumpLookShootSpecialCameraAndHud() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // Lets the level settle before positions are measured.
        Thread.sleep(300);
        int start = x();
        Phone.hold(Phone.RIGHT, 600);
        assertTrue(x() > start);
        assertEquals(66, y());
        // Walking right has scrolled the camera.
        assertTrue((int) Phone.get("GameScreen", "cameraX") > 0);
        Thread.sleep(300);
        int right = x();
        Phone.hold(Phone.LEFT, 600);
        assertTrue(x() < right);
        assertEquals(true, Phone.get(Phone.player(), "reversed"));
        Thread.sleep(300);
        // Holding up keeps the player rising until y drops below the floor height of 66; after
        // release the player lands back on it.
        Phone.display().keyPressed(Phone.UP);
        Phone.until(() -> y() < 66);
        Phone.display().keyReleased(Phone.UP);
        Phone.until(() -> y() == 66);
        Phone.display().keyPressed(Phone.DOWN);
        // Holding down sets Enemy.alerted.
        Phone.until(() -> Phone.get("Enemy", "alerted").equals(true));
        Phone.display().keyReleased(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.count(0) == 1);
        // special 4 needs no target: eight shots
        Phone.set("Enemy", "pendingMask", (short) 16);
        Phone.until(() -> Phone.get(Phone.player(), "state").equals((byte) 0));
        Phone.key('7');
        Phone.until(() -> Phone.count(0) >= 8);
        assertEquals((short) 0, Phone.get("Enemy", "pendingMask"));
        // the HUD shows the lives: frame savedStage + 1
        Phone.until(() -> Phone.get(((Object[]) Phone.get("GameScreen", "layers"))[1], "frame").equals(4));
    }
}
