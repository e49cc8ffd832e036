package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the main menu's lines, the idle return to the title, and Quit. */
public class MainMenuTest extends GameDriver {

    /** Settings and back, High scores and back, then Quit, from the line Settings stands on. */
    static void settingsScoresQuit(int settings) {
        choose(settings);
        waitState(1, 3000);
        settle();
        choose(4);
        waitState(0, 3000);
        settle();
        choose(settings + 1);
        waitState(17, 5000);
        settle();
        press(RIGHT);
        waitState(0, 3000);
        settle();
        choose(settings + 2);
        waitFor("the MIDlet to end", () -> Game.instance == null, 3000);
        assertEquals(0, GameWorld.state);
    }

    @Test
    public void linesIdleTimeoutAndQuit() {
        start();
        toMainMenu();
        assertTrue(text(), text().contains("NEW GAME|SETTINGS|RECORDS|QUIT"));
        assertFalse("no Continue without a save", text().contains("CONTINUE"));
        waitState(9, 9000);
        toMainMenu();
        settingsScoresQuit(1);
    }
}
