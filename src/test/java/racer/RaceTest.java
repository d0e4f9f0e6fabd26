/*
 * Plays races on the first track and checks what the running game loop does to the karts and the
 * world: laps, barriers, steering, power-ups, pausing, finishing and record times. The tests read
 * and set World and Kart fields directly, moving a kart while the pause menu holds the race still
 * and then resuming with Back. Positions use 2048 units to a tile, so a tile index is recovered
 * with >> 11 and a tile's start with << 11.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RaceTest {

    /** Opens the pause menu, which holds the race still while the kart is put at a tile facing right. */
    private static void pauseAndPlace(Kart kart, int tileX, int tileY) {
        // Key -21 opens the pause menu; key has just marked the game canvas as acted on, so next
        // waits only for the pause List.
        Phone.key(-21);
        Phone.next(List.class);
        // Adding 1024, half a tile, puts the kart on the tile's centre, e.g. tile 29 gives 29 <<
        // 11 = 59392, plus 1024 = 60416.
        kart.xpos = (tileX << 11) + 1024;
        kart.ypos = (tileY << 11) + 1024;
        // 64 is a quarter of the 256-step circle, the heading the start slots also use.
        kart.angle = 64;
    }

    private static void resume() {
        Phone.command(Globals.TEXT_BACK);
        Phone.waitFor(GameCanvas.class);
    }

    @Test
    public void kartsRaceLapsBarriersStopAndPowerUpsFire() {
        Phone.grandPrix("Ann", 0);
        World world = Phone.race();
        Kart player = world.karts[0];
        // Waiting for every computer kart to complete a lap gives the unsteered player time to
        // drive into the barrier.
        Phone.waitUntil("the computer karts finish a lap", () -> world.karts[1].lap > 0 && world.karts[2].lap > 0 && world.karts[3].lap > 0);
        assertTrue(world.time > 0);

        // Driving straight on from the start, the player has run into the barrier on column 63.
        assertEquals(62, player.xpos >> 11);
        int x = player.xpos;
        // Half a second on, the x position is unchanged, so the barrier holds the kart still
        // rather than only slowing it.
        Phone.sleep(500);
        assertEquals(x, player.xpos);

        int angle = player.angle;
        // Key 53 is held for 400 ms by key, long enough for the steering key 52 to change the
        // heading.
        Phone.key(52);
        assertNotEquals(angle, player.angle);

        // Row 9 from column 29 runs right over the power-up tile at (32, 9), as RulesTest
        // classifies it, and on to the barrier.
        pauseAndPlace(player, 29, 9);
        // With power_up cleared to -1, any other value seen later was picked up on this run.
        player.power_up = -1;
        resume();
        Phone.waitUntil("a power-up from the yellow tiles", () -> player.power_up != -1);
        Phone.waitUntil("the kart stops at the barrier", () -> player.xpos >> 11 == 62);
        // Key 53 fires the held power-up, which must clear it to -1; type 0 pushes velocity above
        // max_velocity, and any other type must put weapons[0], owned by the player, in flight
        // with frames left.
        int power = player.power_up;
        Phone.key(53);
        assertEquals(-1, player.power_up);
        if (power == 0) {
            assertTrue(player.velocity > player.max_velocity);
        } else {
            assertTrue(world.weapons[0].parent == player && world.weapons[0].frames > 0);
        }
    }

    @Test
    public void thePauseMenuHoldsTheRaceResumesAndExitsToTheTitle() {
        Phone.grandPrix("Ann", 0);
        World world = Phone.race();
        // Key -22 opens the same two-row pause menu as -21.
        Phone.key(-22);
        List pause = Phone.next(List.class);
        assertEquals(2, pause.size());
        // world.time must stay put for a whole second while the pause menu shows.
        int time = world.time;
        Phone.sleep(1000);
        assertEquals(time, world.time);

        resume();
        Phone.waitUntil("the clock runs", () -> world.time > time);

        Phone.key(-21);
        // Row 1 of the pause menu leaves the race for the title canvas, after which the main menu
        // List follows.
        Phone.choose(Phone.next(List.class), 1);
        Phone.waitFor(TitleCanvas.class);
        Phone.waitFor(List.class);
    }

    @Test
    public void aGrandPrixFinishShowsTheResultAndAQualifyingOneLeadsToTheNextTrack() {
        Phone.grandPrix("Ann", 0);
        World world = Phone.race();
        Kart player = world.karts[0];
        // Column 18 holds the front start slots, and a kart facing right from there crosses column
        // 20, where a kart in zone 2 completes a lap; with lap set to 2 this crossing is the third
        // lap of a Grand Prix and so the finish.
        pauseAndPlace(player, 18, 9);
        player.zone = 2;
        player.lap = 2;
        world.laptime = Globals.mFastestTime[0];
        resume();

        Phone.waitFor(GPCanvas.class);
        // No computer kart can finish in this time, so the player takes place 0.
        assertEquals(0, Globals.mFinishPosition);
        Phone.key(53);
        Phone.waitFor(LoadLevelCanvas.class);
        // A finish in the top places advances mGameLevel from 0 to 1 and the next track loads.
        assertEquals(1, Globals.mGameLevel);
    }

    @Test
    public void aLapUnderTheRecordShowsTheBestTimeAndStoresItWithTheName() {
        // Row 1 is Time Trial; after the name, the track list comes before the character list, so
        // row 2 here picks track 2 and its record slot.
        Phone.mode(1).setString("Eve");
        Phone.command(Globals.TEXT_NEXT);
        Phone.choose(Phone.next(List.class), 2);
        Phone.choose(Phone.next(List.class), 0);
        World world = Phone.race();
        pauseAndPlace(world.karts[0], 18, 9);
        world.karts[0].zone = 2;
        resume();
        // 120000 is the default record, 2:00.00 in the milliseconds getTimeStr reads; a lap from
        // column 18 comes in under it.
        Phone.waitUntil("the lap", () -> world.fastest_lap < 120000);
        int lap = world.fastest_lap;

        Phone.key(-21);
        Phone.choose(Phone.next(List.class), 1);
        Phone.waitFor(BestTimeCanvas.class);
        // Leaving through the pause menu after a record shows BestTimeCanvas, by which time the
        // name and time are in record slot 2.
        assertEquals("Eve", Globals.mFastestName[2]);
        assertEquals(lap, Globals.mFastestTime[2]);

        // Blanking the slot and reading it back from the store shows that the record was written
        // to storage, not only held in Globals.
        Globals.mFastestName[2] = "";
        Globals.mFastestTime[2] = 0;
        assertTrue(Globals.readStorage(Globals.mStorageName));
        assertEquals("Eve", Globals.mFastestName[2]);
        assertEquals(lap, Globals.mFastestTime[2]);

        Phone.key(53);
        Phone.waitFor(TitleCanvas.class);
    }
}
