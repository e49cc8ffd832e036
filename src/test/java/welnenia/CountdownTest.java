/*
 * Takes the bonus star, clears two levels to reach the bonus screen and the countdown level, then
 * lets the time run out to check that the bonus is lost and play moves on to stage 2.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 12: with a bonus star, the ending leads to the bonus screen and a countdown level. */
public class CountdownTest extends GameDriver {

    @Test
    public void bonusScreenThenTimeRunsOut() {
        start();
        newGame();
        touch(6);
        finishLevel();
        waitState(14, 15000);
        finishLevel();
        waitState(11, 10000);
        waitFor("the bonus screen", () -> text().contains("YOUR STARS: 01|05 SECONDS TO"), 2000);
        waitState(14, 8000);
        assertEquals(1, GameWorld.levelTimer);
        int left = GameWorld.countdown;
        // Three frames are enough for the countdown to fall below the value taken just before.
        frames(3);
        assertTrue("the time runs down", GameWorld.countdown < left);
        // HUD sprite 15 must show (countdown >> 4) % 10, so a countdown of 83 shows the digit 5.
        waitFor("the time in the HUD", () -> GameWorld.spriteFrame[15] == GameWorld.charToGlyph((char)('0' + (GameWorld.countdown >> 4) % 10)), 1000);
        waitFor("time up", () -> text().contains("TIME UP!"), 6000);
        waitState(3, 4000);
        assertEquals("the bonus is forfeited", 0, GameWorld.bonus);
        waitState(10, 5000);
        assertTrue(text(), text().contains("STAGE 2|LEVEL 2 1"));
    }
}
