/*
 * Checks the game's rules by calling Globals, GPCanvas, Kart and World methods directly instead of
 * playing through the display. The first track is loaded once for the whole class through a Grand
 * Prix, and most tests then build their own World to work on. Tiles are 2048 units, so a position
 * is built as (tile << 11) + 1024, the tile's centre. Static Globals fields that a test changes
 * are set back in finally blocks where later tests depend on them.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the first track as the loading screen leaves it. */
public class RulesTest {

    @BeforeClass
    public static void loadTheFirstTrack() {
        Phone.grandPrix("Ann", 0);
        // Only GameWorld being set is awaited; the race is never entered, so the loading screen
        // stays showing.
        Phone.waitUntil("the track is built", () -> Globals.GameWorld != null);
    }

    private static void place(Kart kart, int tileX, int tileY) {
        kart.xpos = (tileX << 11) + 1024;
        kart.ypos = (tileY << 11) + 1024;
    }

    @Test
    public void getAngleGivesTheHeadingInEveryOctant() {
        // Identical points give heading 0.
        assertEquals(0, Globals.getAngle(5, 5, 5, 5));
        // Twelve offsets around the circle: the four axes and a point a little to either side of
        // each.
        int[][] towards = { { 0, -10 }, { 3, -10 }, { 10, -3 }, { 10, 0 }, { 10, 3 }, { 3, 10 }, { 0, 10 },
                { -3, 10 }, { -10, 3 }, { -10, 0 }, { -10, -3 }, { -3, -10 } };
        for (int[] d : towards) {
            // The reference heading measures clockwise from straight up (negative y) in 256 steps
            // a turn, e.g. {10, 0} gives pi/2 * 128 / pi = 64, {0, 10} gives 128 and {-10, 0}
            // gives -64 & 255 = 192.
            long expected = Math.round(Math.atan2(d[0], -d[1]) * 128 / Math.PI) & 255;
            int angle = Globals.getAngle(100, 100, 100 + d[0], 100 + d[1]);
            // The difference is wrapped into -128..127 so one step either side of 0 or 255 passes,
            // e.g. angle 255 and expected 0 give (255 + 384) % 256 - 128 = -1.
            int off = (int) ((angle - expected + 384) % 256) - 128;
            assertTrue("towards " + d[0] + "," + d[1] + " gave " + angle, Math.abs(off) <= 1);
        }
    }

    @Test
    public void getTimeStrShowsMinutesSecondsAndHundredths() {
        // 61005 ms is 1 minute, 1 second and 5 ms; the 5 ms are under a hundredth and show as .00.
        assertEquals("1:01.00", Globals.getTimeStr(61005));
    }

    @Test
    public void findStringFindsTheFirstMiddleAndLastTextsWithLineBreaks() {
        // The first, a middle and the last text ids are looked up, and the about text must contain
        // a line break.
        assertEquals("Loading", Globals.findString(Globals.TEXT_LOADING));
        assertEquals("unlocked!", Globals.findString(Globals.TEXT_UNLOCK_2));
        assertEquals("Select", Globals.findString(Globals.TEXT_SELECT));
        assertTrue(Globals.findString(Globals.TEXT_ABOUT_DESC).indexOf('\n') > 0);
    }

    /**
     * Sets the track and place, presses key 53 on a new result screen and returns its mResult;
     * mGameLevel is left as the screen changed it.
     */
    private static int result(int level, int position) {
        Globals.mGameLevel = level;
        Globals.mFinishPosition = position;
        GPCanvas screen = new GPCanvas();
        screen.init();
        screen.keyPressed(53);
        return screen.mResult;
    }

    @Test
    public void theResultScreenSendsTheTopThreeOnAndOnTheLastTwoTracksOnlyTheWinner() {
        // Result 2 moves on and advances mGameLevel, result 1 does not: on track 0 third place
        // (position 2) moves on to track 1, on track 2 fourth place stays, and on track 3 only the
        // winner goes on to track 4.
        assertEquals(2, result(0, 2));
        assertEquals(1, Globals.mGameLevel);
        assertEquals(1, result(2, 3));
        assertEquals(2, Globals.mGameLevel);
        assertEquals(1, result(3, 1));
        assertEquals(2, result(3, 0));
        assertEquals(4, Globals.mGameLevel);
    }

    @Test
    public void winningTheLastTrackUnlocksATrackUpToTwo() {
        // On track 4 second place leaves mUnlocked at 1, a win raises it to 2 while the level
        // stays 4, and another win leaves it at 2.
        Globals.mUnlocked = 1;
        assertEquals(1, result(4, 1));
        assertEquals(1, Globals.mUnlocked);
        assertEquals(1, result(4, 0));
        assertEquals(2, Globals.mUnlocked);
        assertEquals(4, Globals.mGameLevel);
        assertEquals(1, result(4, 0));
        assertEquals(2, Globals.mUnlocked);
    }

    @Test
    public void lapsCountInZoneOrderAndFinishersTakePlacesInTurn() {
        World world = new World();
        Kart kart = world.karts[1];
        // The four tile positions are the zones in lap order; visiting each with one frame
        // completes a lap.
        int[][] zones = { { 53, 30 }, { 20, 9 }, { 30, 53 }, { 20, 9 } };
        for (int lap = 0; lap < 3; lap++) {
            for (int[] z : zones) {
                place(kart, z[0], z[1]);
                kart.frame(0, 0, 0);
            }
            assertEquals(lap + 1, kart.lap);
        }
        // After three laps this kart is the first finisher, place 0, and the next place to hand
        // out is 1.
        assertEquals(0, kart.finished);
        assertEquals(1, world.finish_position);

        Kart second = world.karts[2];
        // On its last lap in zone 2, crossing (20, 9) finishes the kart, and it takes the next
        // place, 1.
        second.lap = 2;
        second.zone = 2;
        place(second, 20, 9);
        second.frame(0, 0, 0);
        assertEquals(1, second.finished);

        // In Time Trial the same crossing counts no lap and sends the zone back to 0; the mode is
        // restored afterwards because Globals is shared with later tests.
        Globals.mMode = Globals.GAMEMODE_TIME_TRIAL;
        try {
            Kart trial = world.karts[3];
            trial.zone = 2;
            place(trial, 20, 9);
            trial.frame(0, 0, 0);
            assertEquals(0, trial.zone);
            assertEquals(0, trial.lap);
        } finally {
            Globals.mMode = Globals.GAMEMODE_GRAND_PRIX;
        }
    }

    @Test
    public void calculatePositionsRanksFinishersThenLapsWaypointsAndDistance() {
        World world = new World();
        // Kart 2 has finished, so it ranks first; of the karts on lap 2, kart 1 is a waypoint
        // ahead, and karts 0 and 3 share waypoint 1, so distance decides between them.
        world.karts[2].finished = 0;
        world.karts[0].lap = 2;
        world.karts[0].waypoint = 1;
        world.karts[1].lap = 2;
        world.karts[1].waypoint = 2;
        world.karts[3].lap = 2;
        world.karts[3].waypoint = 1;
        world.calculatePositions();
        assertArrayEquals(new int[] { 2, 1, 0, 3 }, world.finish_order);
        assertEquals(2, Globals.mFinishPosition);
        assertEquals(4, world.finish_position);
    }

    @Test
    public void getCollisionTellsRoadGrassBarrierAndPowerUp() {
        World world = new World();
        // Tiles for road, grass, barrier and power-up in that order, so the loop index is also the
        // expected collision kind.
        int[][] tiles = { { 10, 10 }, { 30, 30 }, { 0, 30 }, { 32, 9 } };
        for (int kind = 0; kind < 4; kind++) {
            assertEquals(kind, world.getCollision((tiles[kind][0] << 11) + 1024, (tiles[kind][1] << 11) + 1024));
        }
    }

    /**
     * Puts the kart on the tile's centre moving right at 2048 and returns how far one frame moved
     * it.
     */
    private static int move(Kart kart, int tileX, int tileY) {
        place(kart, tileX, tileY);
        kart.xvel = 2048;
        kart.yvel = 0;
        int from = kart.xpos;
        kart.frame(0, 256, 0);
        return kart.xpos - from;
    }

    @Test
    public void grassSlowsAKartAndABarrierStopsIt() {
        World world = new World();
        Kart kart = world.karts[0];
        int onRoad = move(kart, 30, 9);
        int onGrass = move(kart, 30, 30);
        assertTrue(onGrass > 0 && onGrass < onRoad);

        // (63 << 11) - 256 = 128768, a quarter of a tile left of the barrier column 63, so a frame
        // at 2048 would carry the kart into it; instead it must stay put with xvel zeroed.
        kart.xpos = (63 << 11) - 256;
        kart.xvel = 2048;
        int from = kart.xpos;
        kart.frame(0, 256, 0);
        assertEquals(from, kart.xpos);
        assertEquals(0, kart.xvel);
    }
}
