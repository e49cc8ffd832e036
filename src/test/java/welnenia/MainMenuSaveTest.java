package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With a saved game the menu has a Continue line; moving about it must not end the game. */
public class MainMenuSaveTest extends GameDriver {

    @Test
    public void movingAboutTheMenuWithASaveKeepsTheMenu() {
        start();
        call("saveGame");
        toMainMenu();
        assertTrue(text(), text().contains("CONTINUE|NEW GAME|SETTINGS|RECORDS|QUIT"));
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            press(DOWN);
            press(UP);
        }
        assertEquals(0, GameWorld.state);
        assertNotNull(Game.instance);
        choose(2);
        waitState(1, 3000);
        waitFor("the settings text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(4);
        waitState(0, 3000);
        waitFor("the menu text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(3);
        waitState(17, 5000);
        waitFor("the table in place", () -> (Byte)get("shakeMode") == 0, 3000);
        press(RIGHT);
        waitState(0, 3000);
        waitFor("the menu text", () -> (Byte)get("shakeMode") == 0, 3000);
        choose(4);
        waitFor("the MIDlet to end", () -> Game.instance == null, 3000);
    }
}
