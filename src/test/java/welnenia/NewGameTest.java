package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: New game plays the intro (a key skips it), the level card, then the start level; a new
 * game after a quit from a level starts with no level coins.
 */
public class NewGameTest extends GameDriver {

    @Test
    public void introCardThenPlayWithThreeLives() {
        start();
        toMainMenu();
        choose(0);
        waitState(18, 5000);
        settle();
        press(SELECT);
        waitState(5, 3000);
        waitFor("the level card", () -> text().contains("STAGE 1|LEVEL 1 1"), 2000);
        waitState(14, 8000);
        assertEquals(3, GameWorld.lives);
        assertEquals(3, GameWorld.health);
        assertEquals(0, GameWorld.score);
        assertEquals(0, GameWorld.savedStage);
        assertEquals(0, GameWorld.savedLevel);
        assertEquals(0, GameWorld.levelTimer);
        assertTrue(GameWorld.objX.length > 21);
        touch(4);
        PauseTest.pause();
        choose(2);
        waitState(0, 5000);
        newGame();
        assertEquals("the last game's level coins are not carried over", 0, GameWorld.levelCoins);
    }
}
