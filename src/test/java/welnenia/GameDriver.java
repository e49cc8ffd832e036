package welnenia;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in headless MicroEmulator (once per JVM; surefire forks one a test class)
 * and drives it as a player does: keys through the canvas, then waiting for frames.
 */
abstract class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7, KEY_0 = 48;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "welnenia.Game"});
        waitFor("the game thread", () -> GameWorld.instance != null && GameWorld.instance.isAlive(), 10000);
    }

    static void hold(int key) {
        Game.instance.canvas.keyPressed(key);
    }

    static void release(int key) {
        Game.instance.canvas.keyReleased(key);
    }

    static void press(int key) {
        hold(key);
        frames(3);
        release(key);
        frames(2);
    }

    static void frames(int n) {
        try {
            Thread.sleep(55L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (state " + GameWorld.state + ")", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitFor(String what, BooleanSupplier done, long ms, java.util.function.Supplier<String> info) {
        try { waitFor(what, done, ms); } catch (AssertionError e) { throw new AssertionError(e.getMessage() + " " + info.get()); }
    }

    static void waitState(int state, long ms) {
        waitFor("state " + state, () -> GameWorld.state == state, ms);
    }

    /** Waits for the text to stop flying; keys are not seen while it flies. */
    static void settle() {
        waitFor("the text in place", () -> (Byte)get("textFlyMode") == 0, 3000);
        frames(2);
    }

    /** From the title a key flies the text out and opens the main menu. */
    static void toMainMenu() {
        if (GameWorld.state != 0) {
            waitState(9, 5000);
            settle();
            press(SELECT);
            waitState(0, 5000);
        }
        settle();
    }

    /**
     * Moves the menu cursor to a line and chooses it. A press is seen only when it differs from
     * the last one seen, so a neutral key goes first.
     */
    static void choose(int line) {
        press(KEY_0);
        while ((Byte)get("textIndex") > line) press(UP);
        while ((Byte)get("textIndex") < line) press(DOWN);
        press(SELECT);
    }

    /** Main menu, New game, the intro skipped by a key, the level card, then play. */
    static void newGame() {
        toMainMenu();
        choose(GameWorld.state == 0 && (Boolean)get("hasSave") ? 1 : 0);
        waitState(18, 5000);
        settle();
        press(SELECT);
        waitState(5, 8000);
        waitState(14, 10000);
    }

    /** Puts the player's box so that its sprite lands on (x, y) at rest. */
    static void placePlayer(int x, int y) {
        GameWorld.velX = 0;
        GameWorld.velY = 0;
        GameWorld.playerX = x + 6 << 8;
        GameWorld.playerY = y << 8;
        frames(2);
    }

    /** The first level object of a type, or -1. */
    static int slot(int type) {
        for (int i = 0; i < GameWorld.playerSlot; i++) {
            if (GameWorld.objType[i] == type) return i;
        }
        return -1;
    }

    /** Puts the player on a level object, so that the next frames' collision test meets it. */
    static int touch(int type) {
        int i = slot(type);
        placePlayer(GameWorld.objX[i] - 2, GameWorld.objY[i] + GameWorld.objSize[i] - 16);
        frames(2);
        return i;
    }

    /** Takes the three parts, then the exit, and waits for the level to end. */
    static void finishLevel() {
        touch(10);
        touch(11);
        touch(12);
        touch(9);
        waitFor("the level's end", () -> GameWorld.state != 14, 5000);
    }

    /** Text the screen's text sprites hold, glyphs read back as letters, lines parted by |. */
    static String text() {
        byte[] glyphs = (byte[])get("spriteText");
        String signs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.?!:";
        StringBuffer out = new StringBuffer();
        for (int i = 0; glyphs != null && i < glyphs.length; i++) {
            if (i > 0 && GameWorld.spriteOffsetY[i] != GameWorld.spriteOffsetY[i - 1]) out.append('|');
            char c = ' ';
            for (int j = 0; j < signs.length(); j++) {
                if (glyphs[i] != 0 && GameWorld.charToGlyph(signs.charAt(j)) == glyphs[i]) c = signs.charAt(j);
            }
            out.append(c);
        }
        return out.toString();
    }

    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameWorld.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(GameWorld.instance, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameWorld.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(GameWorld.instance, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
