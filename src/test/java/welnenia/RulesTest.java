/*
 * Starts one game for the whole class and calls private GameWorld methods by reflection. The
 * checks cover how isBlocked treats each tile class and the map's edges, how rebinding a key moves
 * its action, how the high-score table ranks and shifts rows, and how a saved game round-trips.
 * All tests share that game, so keyCodes, auxLevel and playerState are put back after they are
 * changed.
 */
package welnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked in a game at play on the start level. */
public class RulesTest extends GameDriver {

    /**
     * BeforeClass runs once before any test here, so all four tests act on the same game at play.
     */
    @BeforeClass
    public static void play() {
        start();
        newGame();
    }

    /**
     * playerState and health are reset first, so each call starts from a living player with 3
     * health and any change comes from this call; dir is 1 up, 2 down, 4 left and 8 right as the
     * cases below use it.
     */
    static boolean blocked(int h, int v, int dir, boolean hurt) {
        GameWorld.playerState = 0;
        GameWorld.health = 3;
        return (Boolean)call("isBlocked", h, v, dir, hurt);
    }

    @Test
    public void isBlockedReadsEachTileClass() {
        assertFalse("open", blocked(2, 10, 2, true));
        // A solid cell blocks without touching health, which only spikes and water change below.
        assertTrue("solid", blocked(2, 24, 2, true));
        assertEquals(3, GameWorld.health);
        assertTrue("one-way, moving down", blocked(30, 19, 2, true));
        assertFalse("one-way, moving up", blocked(30, 19, 1, true));
        assertFalse("one-way, moving sideways", blocked(30, 19, 8, true));
        // Spikes block both ways, but health drops only when hurt is true: dir 8 with hurt false
        // leaves 3, and dir 2 with hurt true leaves 2.
        assertTrue("spikes block", blocked(55, 23, 8, false));
        assertEquals("and hurt only a player", 3, GameWorld.health);
        assertTrue(blocked(55, 23, 2, true));
        assertEquals(2, GameWorld.health);
        assertFalse("water is open", blocked(46, 24, 2, true));
        assertEquals("and hurts", 2, GameWorld.health);
        // blocked resets health to 3 first, so the 3 read afterwards means the water did no harm
        // at aux level 2.
        GameWorld.auxLevel = 2;
        assertFalse(blocked(46, 24, 2, true));
        assertEquals("but not at aux level 2", 3, GameWorld.health);
        // auxLevel is put back because the shared game keeps it.
        GameWorld.auxLevel = 0;
        assertTrue("left of the map", blocked(-1, 10, 4, true));
        assertTrue("right of the map", blocked(80, 10, 8, true));
        // Above the map, row -1 reads as row 0 and is open, while row -3 blocks.
        assertTrue("far above", blocked(2, -3, 1, true));
        assertFalse("just above reads row 0", blocked(2, -1, 1, true));
        // Below the map, row 30 is open and leaves playerState at 0, while row 34 sets it to 2 for
        // a fall to death; it is then put back to 0.
        assertFalse("below the map", blocked(2, 30, 2, true));
        assertEquals(0, GameWorld.playerState);
        assertFalse(blocked(2, 34, 2, true));
        assertEquals("far below is a fall to death", 2, GameWorld.playerState);
        GameWorld.playerState = 0;
    }

    @Test
    public void reboundKeysMoveTheirActions() {
        // A copy of the five codes lets the shared game get its bindings back at the end.
        int[] saved = GameWorld.keyCodes.clone();
        // Binding slot 0 (left) to UP takes UP off the jump slot and leaves code 0 there, so
        // allKeysSet turns false.
        call("setKeyCode", (byte)0, UP);
        assertEquals("moved away from jump", 0, GameWorld.keyCodes[2]);
        assertFalse((Boolean)call("allKeysSet"));
        // With UP bound to left, holding it sets leftHeld but not upHeld, and the old LEFT key
        // sets nothing.
        hold(UP);
        assertTrue(GameWorld.leftHeld);
        assertFalse(GameWorld.upHeld);
        release(UP);
        hold(LEFT);
        assertFalse("the old left key is unbound", GameWorld.leftHeld);
        release(LEFT);
        // Binding '5' to the jump slot fills the gap, so allKeysSet is true again and holding '5'
        // sets upHeld.
        call("setKeyCode", (byte)2, '5');
        assertTrue((Boolean)call("allKeysSet"));
        hold('5');
        assertTrue(GameWorld.upHeld);
        release('5');
        System.arraycopy(saved, 0, GameWorld.keyCodes, 0, 5);
    }

    @Test
    public void highScoresRankAndShiftDown() {
        // Against the seeded table, a tie with ACE's 5000 still ranks 1, 500 ranks 6 and 499 ranks
        // 7, one past the six rows the table holds.
        assertEquals(1, call("hiScoreRank", 5000));
        assertEquals(6, call("hiScoreRank", 500));
        assertEquals(7, call("hiScoreRank", 499));
        // 6000 goes on top and pushes the rows down, so ACE moves to row 1 and EVE at 1000 ends up
        // last as the old last row drops out.
        call("insertHiScore", new byte[] {1, 2, 3}, 499);
        call("insertHiScore", new byte[] {1, 2, 3}, 6000);
        set("hiScoreRecords", null);
        // Clearing hiScoreRecords first makes getHiScoreTable(true) build the table afresh rather
        // than return the copy held.
        byte[][] table = (byte[][])call("getHiScoreTable", true);
        assertArrayEquals(HighScoreTest.entry("ACE", 5000), table[1]);
        assertEquals(6000, call("scoreOf", table[0]));
        assertArrayEquals("the last drops out", HighScoreTest.entry("EVE", 1000), table[5]);
    }

    @Test
    public void saveLoadAndBlankRoundTrip() {
        // A fresh game has no save. The values set here are saved, cleared and loaded back, while
        // fireLevel, set to 2 before loading, comes back as 0.
        assertFalse((Boolean)call("hasSavedGame"));
        GameWorld.savedStage = 1;
        GameWorld.savedLevel = 2;
        GameWorld.score = 1234;
        GameWorld.coinCount = 42;
        GameWorld.bonus = 3;
        call("saveGame");
        assertTrue((Boolean)call("hasSavedGame"));
        GameWorld.score = 0;
        GameWorld.coinCount = 0;
        GameWorld.bonus = 0;
        GameWorld.fireLevel = 2;
        call("loadGame");
        assertEquals(1234, GameWorld.score);
        assertEquals(42, GameWorld.coinCount);
        assertEquals(3, GameWorld.bonus);
        assertEquals("weapons are not saved", 0, GameWorld.fireLevel);
        // The saved stage and level come back through stageToLoad and levelToLoad.
        assertEquals((byte)1, get("stageToLoad"));
        assertEquals((byte)2, get("levelToLoad"));
        call("deleteGame");
        assertFalse((Boolean)call("hasSavedGame"));
    }
}
