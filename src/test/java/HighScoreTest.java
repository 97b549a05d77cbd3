/*
 * Makes quitting score 70, enters the name "bw" by multi-tap, and checks that it lands second in
 * the table, that a tie ranks below the equal score, and that Exit writes the table in the
 * settings record.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void nameEntryUpdatesShowsAndSavesTheTable() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // A nonzero score makes Quit open the name entry of state 6.
        Phone.set("Enemy", "attackCount", (short) 10);
        Phone.key(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(6, Phone.state());
        // multi-tap: 2 2 gives b, then 3 d, right soft deletes it
        Phone.key('2', '2');
        Thread.sleep(1000);
        // Right soft removes the d, then '9' appends its first letter.
        Phone.key('3', Phone.RIGHT_SOFT, '9');
        assertEquals("bw", ((String[]) Phone.get(Phone.menu(1), "items"))[0]);
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.state() == 2);
        assertEquals("bw", ((String[]) Phone.get("GameScreen", "highScoreNames"))[1]);
        assertEquals(70, ((int[]) Phone.get("GameScreen", "highScores"))[1]);
        assertEquals("bw - 70", ((String[]) Phone.get(Phone.menu(4), "items"))[1]);
        // a tie does not displace an entry, the lowest drops off
        Phone.call("GameScreen", "insertHighScore", "tie", 68);
        assertEquals("Bob", ((String[]) Phone.get("GameScreen", "highScoreNames"))[2]);
        assertEquals("tie", ((String[]) Phone.get("GameScreen", "highScoreNames"))[3]);
        // With save data the main menu has 7 entries, so Exit is entry 6.
        Phone.set(Phone.menu(0), "selected", 6);
        Phone.key(Phone.FIRE);
        DataInputStream record = (DataInputStream) Phone.call("Game", "readRecord", "hrrcfg");
        // The record starts with a short and three booleans, 5 bytes, before the names.
        record.skip(5);
        // Names come back from the last table place upward, each followed by its score.
        assertEquals("tie", record.readUTF());
        record.readInt();
        assertEquals("Bob", record.readUTF());
        record.readInt();
        assertEquals("bw", record.readUTF());
    }
}
