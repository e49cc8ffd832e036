/*
 * Opens Settings from the main menu, checks the lines shown (vibrate on, sound off, portrait) and
 * flips all three. Landscape must give a 176 by 208 screen. Back writes the toggles to the first
 * three bytes of OPTIONS, and loadOptions restores them after the fields are changed by hand.
 */
package welnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: vibration, sound and screen toggles, stored in OPTIONS by Back and read at start. */
public class SettingsTest extends GameDriver {

    @Test
    public void togglesAreShownStoredAndReadBack() {
        start();
        toMainMenu();
        choose(1);
        waitState(1, 3000);
        settle();
        assertTrue(text(), text().contains("SETTINGS|VIBRATE   ON|SOUND    OFF|SCREEN  PORT|KEYS|BACK"));
        choose(0);
        frames(2);
        assertFalse((Boolean)get("vibrationEnabled"));
        assertTrue(text(), text().contains("VIBRATE  OFF"));
        choose(1);
        frames(2);
        assertTrue((Boolean)get("soundEnabled"));
        // Turning sound on plays the menu sound, seen as lastPriority 20.
        assertEquals("the menu sound plays", (byte)20, get("lastPriority"));
        choose(2);
        waitFor("the landscape screen", () -> GameWorld.state == 1 && MapCanvas.landscapeMode, 3000);
        settle();
        assertEquals(176, MapCanvas.screenWidth);
        assertEquals(208, MapCanvas.screenHeight);
        assertTrue(text(), text().contains("SOUND     ON|SCREEN  LAND"));
        choose(4);
        waitState(0, 3000);
        // With vibrate off, sound on and landscape, the first three bytes of OPTIONS read 1, 0, 1.
        assertArrayEquals(new byte[] {1, 0, 1}, java.util.Arrays.copyOf(record("OPTIONS"), 3));
        set("soundEnabled", false);
        set("vibrationEnabled", true);
        // The fields and the screen mode are set against the stored values, so each check after
        // loadOptions shows a value read back.
        Game.instance.canvas.setLandscape(false);
        call("loadOptions");
        assertTrue((Boolean)get("soundEnabled"));
        assertFalse((Boolean)get("vibrationEnabled"));
        assertTrue(MapCanvas.landscapeMode);
    }
}
