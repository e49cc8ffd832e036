package welnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: the splash for 2.5 s, then the title; a key opens the main menu. */
public class StartTest extends GameDriver {

    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        start();
        assertTrue("the splash shows for 2.5 s", System.currentTimeMillis() - started >= 2400);
        assertSame(Game.instance.canvas, Display.getDisplay(Game.instance).getCurrent());
        assertNotNull(Game.instance.world);
        assertEquals(9, GameWorld.state);
        assertTrue(text().contains("PRESS A KEY"));
        toMainMenu();
        assertTrue(text(), text().contains("NEW GAME"));
        // MicroEmulator pauses the MIDlet when its window is minimised and starts it again after.
        GameWorld world = Game.instance.world;
        MIDletAccess access = MIDletBridge.getMIDletAccess(Game.instance);
        access.pauseApp();
        access.startApp();
        frames(10);
        assertSame(world, Game.instance.world);
        assertSame(Game.instance.canvas, Display.getDisplay(Game.instance).getCurrent());
        assertEquals(0, GameWorld.state);
    }
}
