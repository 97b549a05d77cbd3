/*
 * Checks that reaching the checkpoint at x 475 writes the level and savedStage to the "hrrsv"
 * record, that the level end box shows the kill count and leads on to level 1, and that ending
 * level 10 shows the final view and then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class CheckpointTest {

    @Test
    public void checkpointSavesEndBoxShowsResultAndNextLevelLoads() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // The record's stage byte is checked against this value.
        Phone.set("GameScreen", "savedStage", (byte) 2);
        Phone.place(Phone.player(), 475, 66);
        Phone.until(() -> Phone.get("GameScreen", "lastCheckpoint").equals(2));
        // Allows time for the record to be written after lastCheckpoint changes.
        Thread.sleep(200);
        DataInputStream record = (DataInputStream) Phone.call("Game", "readRecord", "hrrsv");
        assertEquals(0, record.readShort());
        assertEquals(2, record.readByte());
        // x 1200 reaches the end of level 0, which shows the result box in state 8.
        Phone.place(Phone.player(), 1200, 66);
        Phone.until(() -> Phone.state() == 8);
        assertEquals("Kills: 0/2", ((String[]) Phone.get(Phone.menu(0), "items"))[2]);
        Phone.key('5');
        Phone.playing();
        assertEquals((short) 1, Phone.get("GameScreen", "currentLevel"));
        // after the last level: the final view, then the score
        Phone.set("GameScreen", "currentLevel", (short) 10);
        Phone.place(Phone.player(), 1200, 66);
        Phone.until(() -> Phone.state() == 8);
        Phone.key('5');
        assertEquals(9, Phone.state());
        assertEquals("Well done!", ((String[]) Phone.get(Phone.menu(0), "items"))[0]);
        Phone.key('5');
        Phone.until(() -> Phone.state() == 2);
    }
}
