/*
 * Plays the first level to its end and into the next, quits from the pause menu's third item,
 * wipes score, lives and coins, then picks Continue to check that those values come back.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: Continue loads the GAME record and resumes at the saved level with its score, lives and coins. */
public class ContinueTest extends GameDriver {

    @Test
    public void continueResumesTheSavedLevel() {
        start();
        newGame();
        touch(4);
        touch(5);
        finishLevel();
        waitState(10, 8000);
        waitState(14, 8000);
        int score = GameWorld.score;
        PauseTest.pause();
        choose(2);
        waitState(0, 5000);
        settle();
        assertTrue(text(), text().startsWith("MAIN MENU|CONTINUE|"));
        // These overwrites make the checks below prove the values came from the saved record, not
        // from memory left over.
        GameWorld.score = 0;
        GameWorld.lives = 1;
        GameWorld.coinCount = 0;
        choose(0);
        waitState(13, 3000);
        waitFor("the saved level's card", () -> text().contains("STAGE 1|LEVEL 1 2"), 2000);
        waitState(14, 8000);
        assertEquals(1, GameWorld.savedLevel);
        assertEquals(2, GameWorld.levelTimer);
        assertEquals(score, GameWorld.score);
        assertEquals(3, GameWorld.lives);
        assertEquals(11, GameWorld.coinCount);
    }
}
