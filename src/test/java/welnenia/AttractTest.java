/*
 * Drives the game from start with no input until state 15, then checks that the show picked a
 * stage and level from 0 to 4, set every object flag below the HUD slot to -1 and panned the level
 * under both text pages before the score table, and that SELECT goes back to state 0.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: idling on the title starts the attract show, a random level panning under two pages. */
public class AttractTest extends GameDriver {

    @Test
    public void randomLevelPansUnderTwoPagesThenHighScores() {
        start();
        waitState(15, 10000);
        assertTrue(GameWorld.savedStage >= 0 && GameWorld.savedStage < 5 && GameWorld.savedLevel >= 0 && GameWorld.savedLevel < 5);
        for (int i = 0; i < GameWorld.hudSlot; i++) assertEquals(-1, GameWorld.objFlags[i]);
        // Scroll is taken before the first page, so the panning wait sees any movement from here
        // on.
        int x = MapCanvas.scrollX;
        waitFor("the first page", () -> text().contains("FIND THE THREE"), 3000);
        waitFor("the level to pan", () -> MapCanvas.scrollX != x, 1000);
        waitFor("the second page", () -> text().contains("ARROWS MOVE"), 12000);
        waitState(17, 10000);
        waitFor("the table", () -> text().contains("ACE 00005000|BOB 00004000"), 2000);
        settle();
        press(SELECT);
        waitState(0, 3000);
    }
}
