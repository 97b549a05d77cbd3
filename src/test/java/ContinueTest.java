/*
 * Checks that Continue on the main menu reloads the level at the saved checkpoint and that an
 * enemy killed before it stays dead.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueResumesTheSavedCheckpoint() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // a walker killed before the checkpoint stays dead
        Phone.call(Phone.list(5)[0], "setAction", 3);
        Phone.place(Phone.player(), 475, 66);
        Phone.until(() -> Phone.get("GameScreen", "lastCheckpoint").equals(2));
        // Opens the in-game menu, wraps up to its last entry, Quit, and confirms it.
        Phone.key(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        Phone.until(() -> Phone.state() == 2);
        assertEquals("Continue", ((String[]) Phone.get(Phone.menu(0), "items"))[0]);
        Phone.set(Phone.menu(0), "selected", 0);
        Phone.key(Phone.FIRE);
        // State 5 comes before play resumes in state 3.
        assertEquals(5, Phone.state());
        Phone.playing();
        assertEquals(475, Phone.get(Phone.player(), "x"));
        Thread.sleep(300);
        assertEquals((byte) 3, Phone.get(Phone.list(5)[0], "state"));
    }
}
