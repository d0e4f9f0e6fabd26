package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SetupTest {

    @Test
    public void grandPrixTakesANameAndACharacterThenLoadsTheFirstTrack() {
        TextBox name = Phone.mode(0);
        name.setString("");
        Phone.command(Globals.TEXT_NEXT);
        Phone.sleep(500);
        assertSame(name, Phone.current());

        name.setString("Ann");
        Phone.command(Globals.TEXT_NEXT);
        List characters = Phone.next(List.class);
        assertEquals(5, characters.size());

        characters.setSelectedIndex(2, true);
        Phone.command(Globals.TEXT_INFO);
        Form stats = Phone.next(Form.class);
        assertEquals(Globals.findString(Globals.TEXT_CHAR_NAME_2), stats.getTitle());
        assertEquals(3, stats.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(3, ((Gauge) stats.get(i)).getMaxValue());
            assertEquals(Globals.mCharacterStats[2][i] + 1, ((Gauge) stats.get(i)).getValue());
        }
        Phone.command(Globals.TEXT_BACK);
        Phone.waitUntil("the character list", () -> Phone.current() == characters);

        Phone.choose(characters, 2);
        Phone.waitFor(LoadLevelCanvas.class);
        assertEquals("Ann", Globals.mPlayerName);
        assertEquals(2, Globals.mCharacters[0]);
        for (int i = 1; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                assertNotEquals(Globals.mCharacters[j], Globals.mCharacters[i]);
            }
        }
        assertEquals(0, Globals.mGameLevel);
        assertEquals(3, Globals.mNumLaps);
    }

    @Test
    public void timeTrialListsTheUnlockedTracksAndRacesTheChosenOneForOneLap() {
        Phone.menu();
        Globals.mUnlocked = 1;
        Phone.choose((List) Phone.current(), 1);
        Phone.waitFor(TextBox.class);
        Phone.command(Globals.TEXT_NEXT);
        List tracks = Phone.next(List.class);
        assertEquals(4, tracks.size());
        assertEquals(Globals.findString(Globals.TEXT_LEVEL_3_NAME), tracks.getString(3));

        Phone.choose(tracks, 3);
        Phone.choose(Phone.next(List.class), 0);
        Phone.waitFor(LoadLevelCanvas.class);
        assertEquals(3, Globals.mGameLevel);
        assertEquals(1, Globals.mNumLaps);
    }

    @Test
    public void loadingBuildsTheRaceWithFourKartsOnTheirStartSlots() {
        Phone.grandPrix("Ann", 0);
        World world = Phone.race();
        int[][] slots = { { 18, 8 }, { 18, 11 }, { 15, 8 }, { 15, 11 } };
        for (int k = 0; k < 4; k++) {
            assertEquals(slots[k][0], world.karts[k].xpos >> 11);
            assertEquals(slots[k][1], world.karts[k].ypos >> 11);
            assertEquals(64, world.karts[k].angle);
        }
    }

    @Test
    public void aTrackThatCannotBeReadEndsTheMidlet() {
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
