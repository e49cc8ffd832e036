/*
 * Pauses play with the right soft key and types digit codes that change lives, the three weapon
 * levels and bonus. Settings and Back must return to the pause menu, and Resume must bring back
 * the same level and player x. Main menu ends the game. In a new game, one more code followed by
 * Resume leads to state 3.
 */
package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the pause menu's resume, settings and quit, and the ten cheat codes typed while paused. */
public class PauseTest extends GameDriver {

    /**
     * Each character is pressed as its own key code, so '5' sends 53, and press waits frames
     * between keys.
     */
    static void type(String code) {
        for (int i = 0; i < code.length(); i++) press(code.charAt(i));
    }

    static void pause() {
        press(SOFT_RIGHT);
        waitState(4, 3000);
        settle();
    }

    @Test
    public void resumeSettingsQuitAndCheats() {
        start();
        newGame();
        int coin = touch(4);
        int x = GameWorld.playerX;
        pause();
        assertTrue(text(), text().contains("PAUSED|RESUME|SETTINGS|MAIN MENU"));
        type("5433");
        assertEquals(99, GameWorld.lives);
        String[] codes = {"3255", "359", "5867", "7946", "426637", "74668"};
        // Each row holds the rotor, aux and fire levels expected after the code at the same index,
        // and the codes are typed one after another with no reset between them.
        int[][] levels = {{1, 0, 0}, {2, 0, 0}, {2, 1, 0}, {2, 2, 0}, {2, 2, 1}, {2, 2, 2}};
        for (int i = 0; i < codes.length; i++) {
            type(codes[i]);
            assertEquals(codes[i], levels[i][0], GameWorld.rotorLevel);
            assertEquals(codes[i], levels[i][1], GameWorld.auxLevel);
            assertEquals(codes[i], levels[i][2], GameWorld.fireLevel);
        }
        // This code clears all three levels, checked as a sum of 0.
        type("25327");
        assertEquals(0, GameWorld.rotorLevel + GameWorld.auxLevel + GameWorld.fireLevel);
        type("8463");
        assertEquals(5, GameWorld.bonus);
        choose(1);
        waitState(1, 3000);
        settle();
        choose(4);
        waitState(4, 3000);
        settle();
        choose(0);
        waitState(14, 5000);
        // Type 0 shows the coin taken before the pause is still gone after Resume.
        assertEquals("the level is kept", 0, GameWorld.objType[coin]);
        assertEquals(x >> 8, GameWorld.playerX >> 8);
        pause();
        choose(2);
        waitState(0, 5000);
        newGame();
        pause();
        // Typed while paused in a fresh game, this code makes Resume lead to state 3, the state
        // LevelEndTest reaches on leaving a level.
        type("7547");
        choose(0);
        waitState(3, 5000);
    }
}
