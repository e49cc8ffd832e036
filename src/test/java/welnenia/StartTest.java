package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the splash for 2.5 s, then the title; a key opens the main menu. */
public class StartTest extends GameDriver {

    @Test
    public void splashThenTitleThenMainMenu() {
        long started = System.currentTimeMillis();
        start();
        assertTrue("the splash shows for 2.5 s", System.currentTimeMillis() - started >= 2400);
        assertSame(Game.instance.canvas, Display.getDisplay(Game.instance).getCurrent());
        assertNotNull(Game.instance.world);
        assertEquals(9, GameWorld.state);
        assertTrue(text().contains("PRESS A KEY"));
        toMainMenu();
        assertTrue(text(), text().contains("NEW GAME"));
    }
}
