/*
 * Goes from the main menu through Settings to the key screen and binds LEFT to '4'. It then binds
 * RIGHT to '4' as well, which leaves LEFT unbound with code 0. Back is refused until LEFT gets
 * '6', and the five codes are then read from OPTIONS after three leading bytes.
 */
package welnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 5: binding keys, their names shown, a key moved from its old slot, Back held until all bound. */
public class KeySetupTest extends GameDriver {

    @Test
    public void bindShowUnbindRefuseAndStore() throws IOException {
        start();
        toMainMenu();
        choose(1);
        waitState(1, 3000);
        settle();
        choose(3);
        waitState(2, 3000);
        settle();
        assertTrue(text(), text().contains("KEYS|LEFT    LEFT|RIGHT  RIGHT|JUMP      UP|SWING SELECT|PAUSE  RSOFT|BACK"));
        choose(0);
        // The key '4' is sent as its character code, 52, the same number keyCodes then holds.
        press('4');
        frames(2);
        assertTrue(text(), text().contains("|LEFT       4|"));
        choose(1);
        press('4');
        frames(2);
        // keyCodes run left, right, jump, swing, pause as the screen lists them, and 0 marks the
        // slot whose key moved away.
        assertArrayEquals(new int[] {0, '4', -1, -5, -7}, GameWorld.keyCodes);
        assertTrue(text(), text().contains("|LEFT        |RIGHT      4|"));
        choose(5);
        frames(20);
        assertEquals("Back is refused while a key is unbound", 2, GameWorld.state);
        choose(0);
        press('6');
        choose(5);
        waitState(1, 3000);
        settle();
        choose(4);
        waitState(0, 3000);
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(record("OPTIONS")));
        // The first three bytes are the toggles SettingsTest checks, and the key codes follow as
        // four-byte ints.
        stored.skipBytes(3);
        for (int code : new int[] {'6', '4', -1, -5, -7}) assertEquals(code, stored.readInt());
    }
}
