/*
 * Touches one object of each pickup type in turn on the start level and checks the counters each
 * changes. The run covers coins, lives, health, bonus, the three parts that reveal the exit and
 * the six weapon pickups. It ends with the rollover at the hundredth coin.
 */
package welnenia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: what each pickup gives. */
public class PickupsTest extends GameDriver {

    @Test
    public void eachPickupGivesItsDue() {
        start();
        newGame();
        touch(4);
        assertEquals(1, GameWorld.levelCoins);
        assertEquals(1, GameWorld.score);
        touch(5);
        // Type 5 adds 10 to levelCoins, coinCount and score at once: 1 + 10 = 11.
        assertEquals(11, GameWorld.levelCoins);
        assertEquals(11, GameWorld.coinCount);
        assertEquals(11, GameWorld.score);
        touch(7);
        assertEquals(4, GameWorld.lives);
        GameWorld.health = 1;
        touch(8);
        assertEquals(2, GameWorld.health);
        touch(6);
        assertEquals(1, GameWorld.bonus);
        touch(10);
        touch(11);
        // parts reads 3 after the first two and 8 after the third, and the exit object takes type
        // 9 only after the third.
        assertEquals(3, GameWorld.parts);
        assertEquals("the exit stays hidden", -1, GameWorld.objFlags[GameWorld.exitIndex]);
        touch(12);
        assertEquals(8, GameWorld.parts);
        assertEquals("the exit is revealed", 9, GameWorld.objType[GameWorld.exitIndex]);
        // Each row is a pickup type, then the rotor, aux and fire levels expected after it, and
        // the levels carry from row to row.
        int[][] weapons = {{17, 0, 0, 1}, {18, 0, 0, 2}, {15, 1, 0, 2}, {13, 2, 0, 2}, {16, 2, 1, 2}, {14, 2, 2, 2}};
        for (int[] w : weapons) {
            touch(w[0]);
            assertEquals(w[1], GameWorld.rotorLevel);
            assertEquals(w[2], GameWorld.auxLevel);
            assertEquals(w[3], GameWorld.fireLevel);
        }
        int i = touch(26);
        assertEquals(0, GameWorld.objType[i]);
        int lives = GameWorld.lives;
        // With coinCount at 99, the next coin is the hundredth: it gives one life and sets the
        // count back to 0.
        GameWorld.coinCount = 99;
        touch(4);
        assertEquals("the hundredth coin gives a life", lives + 1, GameWorld.lives);
        assertEquals(0, GameWorld.coinCount);
    }
}
