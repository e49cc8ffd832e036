/*
 * Plays the start level to check combat. With no fire level, SELECT starts no swing. After the
 * type-17 pickup, a swing beside a type-19 target adds 15 to the score and turns the target into a
 * coin. After the type-18 pickup, a held SELECT fires a bullet that takes one from a type-20
 * target's counter. Walking into that target then costs one health and pushes the player left, and
 * the first path group and motion group must change an object's x or frame.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the swing and the bullet against targets, a target's touch, path and motion groups. */
public class FightTest extends GameDriver {

    @Test
    public void swingBulletTouchAndMovingGroups() {
        start();
        newGame();
        press(SELECT);
        assertEquals("no swing without a fire level", 0, GameWorld.swingState);
        touch(17);
        int target = slot(19);
        // The sprite lands 18 pixels left of the target, and the score check below shows the swing
        // reaches that far.
        placePlayer(GameWorld.objX[target] - 18, 176);
        int score = GameWorld.score;
        press(SELECT);
        assertEquals(score + 15, GameWorld.score);
        waitFor("the target to turn into a coin", () -> GameWorld.objType[target] == 4, 2000);
        touch(18);
        int next = slot(20);
        placePlayer(GameWorld.objX[next] - 48, 176);
        // The target's count sits in counterValues at its counter index, and a bullet hit lowers
        // it by one, as the wait below expects.
        int value = GameWorld.counterValues[GameWorld.objCounter[next]];
        hold(SELECT);
        waitFor("a bullet", () -> GameWorld.objType[GameWorld.bulletSlot] == 25, 1000);
        release(SELECT);
        waitFor("the bullet's hit", () -> GameWorld.counterValues[GameWorld.objCounter[next]] == value - 1, 1000);
        // Two frames after the hit, the bullet slot must hold type 0 again.
        frames(2);
        assertEquals(0, GameWorld.objType[GameWorld.bulletSlot]);
        int health = GameWorld.health;
        placePlayer(GameWorld.objX[next] - 6, 176);
        assertEquals(health - 1, GameWorld.health);
        // playerX is fixed-point with 8 fraction bits, so shifting by 8 gives the pixel x to
        // compare with objX.
        assertTrue("knocked back", GameWorld.playerX >> 8 < GameWorld.objX[next]);
        int coin = GameWorld.pathMembers[0][0];
        int x = GameWorld.objX[coin];
        waitFor("the path group to move", () -> GameWorld.objX[coin] != x, 1000);
        // The last member of the first motion group is watched, and its frame must differ from the
        // one read here within a second.
        int animated = GameWorld.motionMembers[0][GameWorld.motionMembers[0].length - 1];
        int frame = GameWorld.objFrame[animated];
        waitFor("the motion group to animate", () -> GameWorld.objFrame[animated] != frame, 1000);
    }
}
