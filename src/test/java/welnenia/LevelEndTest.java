/*
 * Takes two coins and the three parts, then leaves by the exit. The tally must show 02 and add 20
 * to the score, the card must read level 1 2, and the GAME record must start with 1, 0. The next
 * level ends the stage in state 16, and after the ending text the stage 2 card shows with
 * savedStage 1 and savedLevel 0.
 */
package welnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 11: the exit, the tally, the next level's card and save, a stage's last level and its ending. */
public class LevelEndTest extends GameDriver {

    @Test
    public void tallySaveLastLevelAndEnding() {
        start();
        newGame();
        touch(4);
        touch(4);
        touch(10);
        touch(11);
        touch(12);
        // Standing 40 pixels away gives the reveal time to run, and the exit must hold type 9
        // before it is touched.
        placePlayer(GameWorld.objX[GameWorld.exitIndex] - 40, 176);
        assertEquals("the exit waits for the reveal effect", 9, GameWorld.objType[GameWorld.exitIndex]);
        touch(9);
        waitFor("the walk into the exit", () -> GameWorld.playerState == 4, 1000);
        waitState(3, 3000);
        int score = GameWorld.score;
        // Both conditions must hold at once: the text shows the count 02 and the score is 20 above
        // its value when the tally began.
        waitFor("the tally", () -> text().contains("|02|") && GameWorld.score == score + 20, 3000);
        waitState(10, 5000);
        waitFor("the next level's card", () -> text().contains("STAGE 1|LEVEL 1 2"), 2000);
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOf(record("GAME"), 2));
        waitState(14, 8000);
        // levelTimer is 2 once the next level plays, where NewGameTest finds it 0 on the start
        // level.
        assertEquals(2, GameWorld.levelTimer);
        finishLevel();
        assertEquals("the stage's last level ends in the ending scene", 16, GameWorld.state);
        waitFor("the ending text", () -> text().contains("WELL DONE!"), 6000);
        waitState(10, 10000);
        assertTrue(text(), text().contains("STAGE 2|LEVEL 2 1"));
        assertEquals(1, GameWorld.savedStage);
        assertEquals(0, GameWorld.savedLevel);
    }
}
