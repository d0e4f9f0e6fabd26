/*
 * Checks the screens that set up a race, the state a loaded race starts from, and the reader that
 * pulls track data out of the suite. Most tests drive the display through Phone and then read the
 * Globals fields each step should have set. One test builds a track entry in a temporary JAR and
 * runs ResourceFile from its own class loader, calling it by reflection. Another points the first
 * track at a file that does not exist and expects the MIDlet to end.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SetupTest {

    @Test
    public void grandPrixTakesANameAndACharacterThenLoadsTheFirstTrack() {
        TextBox name = Phone.mode(0);
        // An empty name is refused: half a second after Next, the same TextBox is still current.
        name.setString("");
        Phone.command(Globals.TEXT_NEXT);
        Phone.sleep(500);
        assertSame(name, Phone.current());

        name.setString("Ann");
        Phone.command(Globals.TEXT_NEXT);
        List characters = Phone.next(List.class);
        assertEquals(5, characters.size());

        // Selecting a row without the select command lets Info open the stats of character 2
        // without choosing it.
        characters.setSelectedIndex(2, true);
        Phone.command(Globals.TEXT_INFO);
        Form stats = Phone.next(Form.class);
        assertEquals(Globals.findString(Globals.TEXT_CHAR_NAME_2), stats.getTitle());
        assertEquals(3, stats.size());
        // Each of the three gauges shows the stat plus one against a maximum of 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(3, ((Gauge) stats.get(i)).getMaxValue());
            assertEquals(Globals.mCharacterStats[2][i] + 1, ((Gauge) stats.get(i)).getValue());
        }
        Phone.command(Globals.TEXT_BACK);
        Phone.waitUntil("the character list", () -> Phone.current() == characters);

        Phone.choose(characters, 2);
        Phone.waitFor(LoadLevelCanvas.class);
        // The chosen character goes to slot 0; the nested loop compares each pair of slots once (j
        // < i) and requires all four characters to differ.
        assertEquals("Ann", Globals.mPlayerName);
        assertEquals(2, Globals.mCharacters[0]);
        for (int i = 1; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                assertNotEquals(Globals.mCharacters[j], Globals.mCharacters[i]);
            }
        }
        // A Grand Prix starts on track 0 over 3 laps.
        assertEquals(0, Globals.mGameLevel);
        assertEquals(3, Globals.mNumLaps);
    }

    @Test
    public void timeTrialListsTheUnlockedTracksAndRacesTheChosenOneForOneLap() {
        Phone.menu();
        // Set once the main menu shows, after the start has read the store, so this value is the
        // one the track list sees.
        Globals.mUnlocked = 1;
        Phone.choose((List) Phone.current(), 1);
        Phone.waitFor(TextBox.class);
        // The name box keeps its current text; Next leads to the track list.
        Phone.command(Globals.TEXT_NEXT);
        List tracks = Phone.next(List.class);
        // With mUnlocked at 1 the list holds four tracks, the last named for track 3.
        assertEquals(4, tracks.size());
        assertEquals(Globals.findString(Globals.TEXT_LEVEL_3_NAME), tracks.getString(3));

        Phone.choose(tracks, 3);
        Phone.choose(Phone.next(List.class), 0);
        Phone.waitFor(LoadLevelCanvas.class);
        // A Time Trial runs the chosen track, here 3, for a single lap.
        assertEquals(3, Globals.mGameLevel);
        assertEquals(1, Globals.mNumLaps);
    }

    @Test
    public void loadingBuildsTheRaceWithFourKartsOnTheirStartSlots() {
        Phone.grandPrix("Ann", 0);
        World world = Phone.race();
        // The start slots are two rows of two, columns 18 and 15 on rows 8 and 11, karts 0 to 3 in
        // order, all facing 64.
        int[][] slots = { { 18, 8 }, { 18, 11 }, { 15, 8 }, { 15, 11 } };
        for (int k = 0; k < 4; k++) {
            assertEquals(slots[k][0], world.karts[k].xpos >> 11);
            assertEquals(slots[k][1], world.karts[k].ypos >> 11);
            assertEquals(64, world.karts[k].angle);
        }
    }

    @Test
    public void aTrackEntryThatArrivesInPiecesIsReadWhole() throws Exception {
        // Seed 1 makes the 100000 bytes the same on every run; the entry is a fixed header, those
        // bytes as data entry 0, then four bytes that must read back as the shorts 7 and 9.
        byte[] image = new byte[100000];
        new Random(1).nextBytes(image);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] { 1, 0, 1, 0, (byte) 0xA0, (byte) 0x86, 1, 0, 'i', 0, 4, 0, 0, 0, 't', 0 });
        track.write(image);
        track.write(new byte[] { 7, 0, 9, 0 });
        // On a phone the track comes out of the suite's JAR, whose stream hands a large entry over
        // in pieces.
        File jar = File.createTempFile("suite", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("track.bin"));
            out.write(track.toByteArray());
        }
        // The loader has no parent and sees only the temporary JAR, the game classes and the MIDP
        // classes, so ResourceFile is loaded afresh and finds /track.bin through it; being a
        // different class from the test's own, it is called by reflection.
        URL game = ResourceFile.class.getProtectionDomain().getCodeSource().getLocation();
        URL midp = Image.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader suite = new URLClassLoader(new URL[] { jar.toURI().toURL(), game, midp }, null)) {
            Class<?> type = suite.loadClass(ResourceFile.class.getName());
            Object file = type.getConstructor().newInstance();
            assertEquals(1, type.getMethod("open", String.class).invoke(file, "/track.bin"));
            // poll is called until it returns 0 or less, so a reader that takes the entry in
            // several pieces gets to finish.
            while ((Integer) type.getMethod("poll").invoke(file) > 0) {
            }
            assertArrayEquals(image, (byte[]) type.getMethod("getFileData", int.class).invoke(file, 0));
            assertArrayEquals(new short[] { 7, 9 }, (short[]) type.getMethod("getShortFileData", int.class).invoke(file, 0));
        }
    }

    @Test
    public void aTrackThatCannotBeReadEndsTheMidlet() {
        // The file name is swapped only once the character list shows, so the failure comes when
        // the chosen track loads, and the finally block puts it back because Globals is shared
        // with later tests.
        String track = Globals.mLevelFileNames[0];
        try {
            Phone.mode(0);
            Phone.command(Globals.TEXT_NEXT);
            List characters = Phone.next(List.class);
            Globals.mLevelFileNames[0] = "/missing.bin";
            Phone.choose(characters, 0);
            Phone.waitUntil("the MIDlet ends", Phone::ended);
        } finally {
            Globals.mLevelFileNames[0] = track;
        }
    }
}
