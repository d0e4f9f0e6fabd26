/*
 * Checks that settings and record times survive in the record store. A newly started emulator
 * keeps its record store in memory and starts it empty, so the first start shows the defaults.
 * Values written with writeStorage must then come back after Phone.restart, which starts the
 * MIDlet again in the same emulator and so keeps the store.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StoreTest {

    @Test
    public void anEmptyStoreKeepsTheDefaultsAndWhatIsWrittenIsReadOnTheNextStart() {
        List menu = Phone.menu();
        assertEquals("Player", Globals.mPlayerName);
        assertTrue(Globals.mSound);
        assertFalse(Globals.mVibration);
        assertEquals(0, Globals.mUnlocked);
        assertArrayEquals(new String[] { "Alice", "Bruno", "Clara", "Dmitri", "Elsa" }, Globals.mFastestName);
        assertArrayEquals(new int[] { 120000, 120000, 120000, 120000, 120000 }, Globals.mFastestTime);

        // Each written field differs from its default, so reading it back cannot pass by chance.
        Globals.mPlayerName = "Kim";
        Globals.mSound = false;
        Globals.mVibration = true;
        Globals.mUnlocked = 2;
        Globals.mFastestName[4] = "Kim";
        Globals.mFastestTime[4] = 61005;
        assertTrue(Globals.writeStorage(Globals.mStorageName));
        Phone.choose(menu, 3);
        // Record 4 is set back to its default in memory once written, so after the restart only
        // the store can supply the new values.
        Globals.mFastestName[4] = "Elsa";
        Globals.mFastestTime[4] = 120000;

        Phone.restart();
        assertEquals("Kim", Globals.mPlayerName);
        assertFalse(Globals.mSound);
        assertTrue(Globals.mVibration);
        assertEquals(2, Globals.mUnlocked);
        assertEquals("Kim", Globals.mFastestName[4]);
        assertEquals(61005, Globals.mFastestTime[4]);
        // A record that was never changed keeps its default through the write and the read.
        assertEquals("Alice", Globals.mFastestName[0]);
    }
}
