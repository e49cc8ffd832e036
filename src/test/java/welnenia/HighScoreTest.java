/*
 * Checks the high-score flow. HISCORE first holds a seeded ACE at 5000. A game over at 4500 opens
 * name entry, where held DOWN and UP change letters, and the table then ranks B9A between ACE and
 * BOB. Reading the store again proves the entry was written.
 */
package welnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: a ranking score opens name entry, the name is stored in HISCORE and the table shows it. */
public class HighScoreTest extends GameDriver {

    /**
     * Builds a record as the game stores it: three glyph bytes of the name, then the score as four
     * big-endian bytes; 4500 gives 0, 0, 17, 148.
     */
    static byte[] entry(String name, int score) {
        byte[] r = new byte[7];
        for (int i = 0; i < 3; i++) r[i] = GameWorld.charToGlyph(name.charAt(i));
        r[3] = (byte)(score >> 24);
        r[4] = (byte)(score >> 16);
        r[5] = (byte)(score >> 8);
        r[6] = (byte)score;
        return r;
    }

    @Test
    public void nameEntryStoresTheRankedScore() {
        start();
        assertArrayEquals("seeded on the first run", entry("ACE", 5000), record("HISCORE"));
        newGame();
        // With no lives or health left, placing the player at (440, 160) must bring the game-over
        // state 6 within four seconds.
        GameWorld.score = 4500;
        GameWorld.lives = 0;
        GameWorld.health = 0;
        placePlayer(440, 160);
        waitState(6, 4000);
        waitFor("the score", () -> text().contains("GAME OVER!|SCORE:| 00004500"), 3000);
        waitState(7, 8000);
        settle();
        assertTrue(text(), text().contains("GREAT SCORE!|YOUR NAME|AAA|OK"));
        // DOWN on the first letter steps A to B, and UP on the second steps A back to 9, so the
        // letters wrap between A and the digits.
        hold(DOWN);
        waitFor("the next letter", () -> text().contains("|BAA|"), 1000);
        release(DOWN);
        press(SELECT);
        hold(UP);
        waitFor("the letter before", () -> text().contains("|B9A|"), 1000);
        release(UP);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitState(17, 5000);
        waitFor("the table", () -> text().contains("ACE 00005000|B9A 00004500|BOB 00004000"), 3000);
        set("hiScoreRecords", null);
        // Clearing hiScoreRecords before loadHiScores makes the check below rest on what is read
        // back, not on the copy already held.
        call("loadHiScores");
        assertArrayEquals("stored in HISCORE", entry("B9A", 4500), ((byte[][])get("hiScoreRecords"))[1]);
    }
}
