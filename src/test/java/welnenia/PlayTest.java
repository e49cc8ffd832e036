/*
 * Starts the first level and checks that the player stands at y 176 and the HUD bytes show the
 * digit 3 and health icon frame 2. Holding RIGHT runs more than 20 pixels without leaving the
 * ground, and the camera scroll follows. UP jumps higher than 24 pixels and lands back, and a step
 * at x 176 stops a run begun at x 130.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: running and jumping on the tile map, the camera following, the HUD. */
public class PlayTest extends GameDriver {

    @Test
    public void runJumpStopAtAWallAndShowTheHud() {
        start();
        newGame();
        frames(10);
        int ground = GameWorld.playerY;
        // Positions are fixed-point with 8 fraction bits, so 176 << 8 is pixel row 176.
        assertEquals("standing on the ground", 176 << 8, ground);
        byte[] hud = GameWorld.spriteFrame;
        assertEquals(GameWorld.charToGlyph('3'), hud[2]);
        assertEquals("three health icons", 2, hud[5]);
        int x = GameWorld.playerX;
        int scroll = MapCanvas.scrollX;
        hold(RIGHT);
        frames(15);
        release(RIGHT);
        assertTrue("runs right", GameWorld.playerX > x + (20 << 8));
        assertEquals(ground, GameWorld.playerY);
        waitFor("the camera to follow", () -> MapCanvas.scrollX > scroll, 2000);
        hold(UP);
        waitFor("a jump", () -> GameWorld.playerY < ground - (24 << 8), 2000);
        release(UP);
        // The extra supplier adds the raw player position to the message if the landing times out.
        waitFor("the landing", () -> GameWorld.playerY >> 8 == 176 && GameWorld.grounded, 3000, () -> GameWorld.playerX + " " + GameWorld.playerY);
        placePlayer(130, 176);
        hold(RIGHT);
        frames(25);
        release(RIGHT);
        // playerX plus 6 pixels must stay left of x 176, so the run halts before the step while
        // keeping ground height.
        assertTrue("the step at x 176 stops the player", GameWorld.playerX + (6 << 8) < 176 << 8);
        assertEquals(ground, GameWorld.playerY);
    }
}
