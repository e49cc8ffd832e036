/*
 * Places the player on hazards to check that a hit costs one health and starts a blink, a hit at
 * zero health kills and costs a life, health is back to 3 after the retry, and a death with no
 * lives ends the game.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 10: a hit blinks the player, health below 0 is a death, a death with no lives left ends the game. */
public class DamageTest extends GameDriver {

    @Test
    public void hitBlinkRetryAndGameOver() {
        start();
        newGame();
        placePlayer(440, 160);
        waitFor("the spikes' hit", () -> GameWorld.health == 2, 1000);
        assertEquals(1, GameWorld.playerState);
        placePlayer(400, 176);
        waitFor("a blink", () -> GameWorld.objFlags[GameWorld.playerSlot] == -1, 1000);
        frames(20);
        assertEquals("still blinking", 1, GameWorld.playerState);
        waitFor("the blink to end", () -> GameWorld.playerState == 0, 1500);
        // At 0 health the next spike hit pushes it below 0, which counts as a death rather than a
        // blink.
        GameWorld.health = 0;
        placePlayer(440, 160);
        waitFor("the dying fall", () -> GameWorld.playerState == 2, 1000);
        waitState(12, 4000);
        assertEquals(2, GameWorld.lives);
        waitState(14, 10000);
        assertEquals(3, GameWorld.health);
        // A save is written first, so the final check shows that game over blanks an existing
        // save.
        call("saveGame");
        // With no lives left, this death ends the game and leaves lives at -1.
        GameWorld.lives = 0;
        GameWorld.health = 0;
        placePlayer(440, 160);
        waitState(6, 4000);
        assertEquals(-1, GameWorld.lives);
        assertFalse("the save is blanked", (Boolean)call("hasSavedGame"));
        waitState(0, 10000);
    }
}
