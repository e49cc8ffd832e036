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
        MainMenuTest.settingsScoresQuit(2);
    }
}
