package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the main menu's lines, the idle return to the title, and Quit. */
public class MainMenuTest extends GameDriver {

    @Test
    public void linesIdleTimeoutAndQuit() {
        start();
        toMainMenu();
        assertTrue(text(), text().contains("NEW GAME|SETTINGS|RECORDS|QUIT"));
        assertFalse("no Continue without a save", text().contains("CONTINUE"));
        waitState(9, 9000);
        toMainMenu();
        choose(1);
        waitState(1, 3000);
        waitFor("the settings text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(4);
        waitState(0, 3000);
        waitFor("the menu text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(2);
        waitState(17, 5000);
        waitFor("the table in place", () -> (Byte)get("shakeMode") == 0, 3000);
        press(RIGHT);
        waitState(0, 3000);
        waitFor("the menu text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(3);
        waitFor("the MIDlet to end", () -> Game.instance == null, 3000);
        assertEquals(0, GameWorld.state);
    }
}
