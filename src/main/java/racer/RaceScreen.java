/*
 * Sets up and runs one race. The constructor builds two melodies, decodes the track into a 64 by
 * 64 cell grid, loads kart skins and HUD sprites into a Scene, creates four Car objects and places
 * them at start slots read from the "dat" bytes. Each update() moves the camera to follow kart 0,
 * sorts the karts by y to choose which sprite slot draws each one, and refreshes the power-up
 * icon, lap digit and time digits; paint() then renders every Scene layer. The public query
 * methods read the loaded byte tables, and createGum() and fireEgg() claim slots from a shared
 * pool of four effect sprites. Positions carry 8 fractional bits, so >>8 gives pixels and >>11
 * gives 8-pixel map cells.
 */
package racer;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen {
    /**
     * Set from the caught exception when construction fails, and left empty otherwise.
     */
    private String errorText = "";

    private String errorMessage = "";
    public static String debugText = "!";
    /**
     * Holds every layer in the order addLayer() was called, and paint() renders them all.
     */
    private Scene scene;
    private Image[] kartSkins;
    /**
     * Slots are bound to layer order, not to a kart; update() gives slot i the skin and position
     * of the i-th kart by y.
     */
    private ImageStrip[] kartSprites;
    private ImageStrip[] lapNumbers, timeNumbers, positionObj;
    private ImageStrip[] iconObjects;
    private ImageStrip powerUpIcon;
    private ScrollMap trackMap;
    /**
     * mapCells is the 64 by 64 grid of tile indices, collisionMask holds 16 bytes per tile, and
     * zoneBytes holds start slots followed by lap zones.
     */
    private byte[] mapCells, collisionMask, zoneBytes;
    public int numWaypoints;
    private byte[] wayBytes;
    /**
     * Index 0 is the player kart; setStartPos() and update() both rely on this.
     */
    public Car[] karts;
    /**
     * A pool of four effects; a slot counts as free while its ticksLeft is 0.
     */
    public Mover[] effectSprites;
    /**
     * cameraX and cameraY are in pixels, the top-left of the view. totalTime and raceTime are in
     * milliseconds, judging by the digit split in update().
     */
    public int cameraX, cameraY, totalTime, freezeTime, raceTime;
    /**
     * Filled by computeFinishPlaces() with kart indices, best first.
     */
    public int[] positionArray;
    public int finishCount, fastestTimer, fastestLap;
    public MelodyComposer beepComposer;
    public Melody beepMelody;
    public MelodyComposer fanfareComposer;
    public Melody fanfareMelody;
    /**
     * Exceptions are caught rather than thrown: a melody failure is ignored, and a level failure
     * is recorded in errorText, so callers get an object even when loading broke.
     */
    public RaceScreen()
    {
        try {
            // The beep melody is five pairs, each a rising note followed by the same second note.
            beepComposer = new MelodyComposer();

            beepComposer.setBPM(500);
            beepComposer.appendNote((byte)24, (byte)4);
            beepComposer.appendNote((byte)58, (byte)5);

            beepComposer.appendNote((byte)26, (byte)4);
            beepComposer.appendNote((byte)58, (byte)5);

            beepComposer.appendNote((byte)28, (byte)4);
            beepComposer.appendNote((byte)58, (byte)5);

            beepComposer.appendNote((byte)29, (byte)4);
            beepComposer.appendNote((byte)58, (byte)5);

            beepComposer.appendNote((byte)31, (byte)4);
            beepComposer.appendNote((byte)58, (byte)5);

            beepMelody = beepComposer.getMelody();

            // The fanfare repeats the beep's five-pair pattern three times, then two more pairs,
            // and ends on one longer note.
            fanfareComposer = new MelodyComposer();

            fanfareComposer.setBPM(500);
            fanfareComposer.appendNote((byte)24, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)26, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)28, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)29, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)31, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)24, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)26, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)28, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)29, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)31, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)24, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)26, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)28, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)29, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)31, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)24, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            fanfareComposer.appendNote((byte)26, (byte)4);
            fanfareComposer.appendNote((byte)58, (byte)5);

            // This closing note is the only one with length 1, so it differs from every other
            // step.
            fanfareComposer.appendNote((byte)28, (byte)1);

            fanfareMelody = fanfareComposer.getMelody();
        } catch (Exception e) {
        }
        // Cleared here so a melody failure above leaves no error text behind.
        errorText = "";
        try {
            scene = new Scene();

            // Load map
            byte blocks[] = null, packedMap[] = null;
            int packedLength = 0;
            try {
                packedLength = GameResources.levelArchive.getImageLengthByName("map");
                packedMap = GameResources.levelArchive.getImageBytesByName("map");
                blocks = GameResources.levelArchive.getImageBytesByName("blk");
                collisionMask = GameResources.levelArchive.getImageBytesByName("msk");
                // 4096 is 64 times 64, matching the ScrollMap size below and the &63 wrapping in
                // getResistance(). Each decoded block writes two cells, so the packed data may
                // expand to at most 2048 blocks.
                mapCells = new byte[4096];
            } catch (Exception e) {
                System.out.println("Excp " + e);
            }
            // Run-length decode of "map". A byte below zero starts a run, and the next byte is the
            // block to repeat a + 129 times, so -128 gives one copy and -1 gives 128. A byte of
            // zero or more is a single block. Each block index picks two bytes from "blk", so
            // every block fills two adjacent map cells. If loading failed, packedLength stays 0
            // and nothing is decoded.
            for (int i = 0, q = 0; i < packedLength; ) {
                int a;
                if ( (a = packedMap[i++]) < 0) {
                    byte cnt = packedMap[i++];
                    for (int j = a + 129; j > 0; j--) {
                        // Processing repetitions
                        mapCells[q] = blocks[cnt<<1];
                        mapCells[q+1] = blocks[(cnt<<1)+1]; q+=2;
                    }
                } else {
                    // Single block
                    mapCells[q] = blocks[a<<1];
                    mapCells[q+1] = blocks[(a<<1)+1]; q+=2;
                }
             }
            Image tileImage = GameResources.levelArchive.loadImage("til");
            // The map is built after decoding, so mapCells already holds the tiles it draws.
            trackMap = new ScrollMap(tileImage, mapCells, 64 , 64);

            scene.addLayer(trackMap);
            try {
                wayBytes = GameResources.levelArchive.getImageBytesByName("way");
                // If "way" fails to load, numWaypoints stays 0 and wayBytes stays null.
                numWaypoints = wayBytes[0];
            } catch (Exception e) {
                System.out.println("Excp " + e);
            }
            // Must be loaded before the setStartPos() calls below, which read the start slots from it.
            zoneBytes = GameResources.levelArchive.getImageBytesByName("dat");
            // When gameMode is not 0, all four slots share the player's skin.
            kartSkins = new Image[4];
            try {
                // Skin files are picked by character number, so character 2 loads "/kart2.png".
                kartSkins[0] = Image.createImage("/kart" + Integer.toString(GameResources.characters[0]) + ".png");
                if (GameResources.gameMode == 0) {
                    kartSkins[1] = Image.createImage("/kart" + Integer.toString(GameResources.characters[1]) + ".png");
                    kartSkins[2] = Image.createImage("/kart" + Integer.toString(GameResources.characters[2]) + ".png");
                    kartSkins[3] = Image.createImage("/kart" + Integer.toString(GameResources.characters[3]) + ".png");
                } else {
                    kartSkins[1] = kartSkins[0];
                    kartSkins[2] = kartSkins[0];
                    kartSkins[3] = kartSkins[0];
                }
                Image iconBg = Image.createImage("/overlay.png");
                Image iconPb = Image.createImage("/power.png");
                // These four 8 by 8 strips become the views of the effect sprites.
                iconObjects = new ImageStrip[4];
                iconObjects[0] = new ImageStrip(iconBg, 8, 8);
                scene.addLayer(iconObjects[0]);
                iconObjects[1] = new ImageStrip(iconBg, 8, 8);
                scene.addLayer(iconObjects[1]);
                iconObjects[2] = new ImageStrip(iconBg, 8, 8);
                scene.addLayer(iconObjects[2]);
                iconObjects[3] = new ImageStrip(iconBg, 8, 8);
                scene.addLayer(iconObjects[3]);
                effectSprites = new Mover[4];
                effectSprites[0] = new Mover(iconObjects[0]);
                effectSprites[1] = new Mover(iconObjects[1]);
                effectSprites[2] = new Mover(iconObjects[2]);
                effectSprites[3] = new Mover(iconObjects[3]);
                kartSprites = new ImageStrip[4];
                // Every slot starts with the player's skin; update() reassigns each slot's image
                // before it is drawn.
                kartSprites[0] = new ImageStrip(kartSkins[0], 24, 24);
                scene.addLayer(kartSprites[0]);
                kartSprites[1] = new ImageStrip(kartSkins[0], 24, 24);
                scene.addLayer(kartSprites[1]);
                kartSprites[2] = new ImageStrip(kartSkins[0], 24, 24);
                scene.addLayer(kartSprites[2]);
                kartSprites[3] = new ImageStrip(kartSkins[0], 24, 24);
                scene.addLayer(kartSprites[3]);
                karts = new Car[4];
                // Each Car gets this screen, so it can reach the query and effect methods here.
                karts[0] = new Car(GameResources.characters[0], this);
                karts[1] = new Car(GameResources.characters[1], this);
                karts[2] = new Car(GameResources.characters[2], this);
                karts[3] = new Car(GameResources.characters[3], this);
                karts[0].isAi = false;
                // The player reads CHARACTER_DATA columns 1 and 2, the other karts columns 4 and 5.
                karts[0].maxSpeed = GameResources.CHARACTER_DATA[GameResources.characters[0]][1];
                karts[0].drag = GameResources.CHARACTER_DATA[GameResources.characters[0]][2];
     // Each kart is placed right after its speed values are set; setStartPos() needs all four
     // karts to exist, which they do by now.
     setStartPos(0, karts[0]);
     karts[1].maxSpeed = GameResources.CHARACTER_DATA[GameResources.characters[1]][4];
     karts[1].drag = GameResources.CHARACTER_DATA[GameResources.characters[1]][5];
     setStartPos(1, karts[1]);
     karts[2].maxSpeed = GameResources.CHARACTER_DATA[GameResources.characters[2]][4];
     karts[2].drag = GameResources.CHARACTER_DATA[GameResources.characters[2]][5];
     setStartPos(2, karts[2]);
     karts[3].maxSpeed = GameResources.CHARACTER_DATA[GameResources.characters[3]][4];
     karts[3].drag = GameResources.CHARACTER_DATA[GameResources.characters[3]][5];
     setStartPos(3, karts[3]);
                powerUpIcon = new ImageStrip(iconPb, 16, 16);
                powerUpIcon.setFrame(0);
                // 500,500 hides the icon. update() uses the same spot whenever kart 0 has no
                // power-up (-1).
                powerUpIcon.setOffset(500, 500);
                scene.addLayer(powerUpIcon);
                // Frames 1 and lapCount at indices 2 and 4 are digits: index 2 shows the current
                // lap and is updated in update(), while index 4 holds the total lap count.
                positionObj = new ImageStrip[5];
                positionObj[0] = new ImageStrip(iconBg, 8, 8);
                positionObj[1] = new ImageStrip(iconBg, 8, 8);
                positionObj[2] = new ImageStrip(iconBg, 8, 8);
                positionObj[3] = new ImageStrip(iconBg, 8, 8);
                positionObj[4] = new ImageStrip(iconBg, 8, 8);
                positionObj[0].setFrame(13);
                positionObj[1].setFrame(14);
                positionObj[2].setFrame(1);
                positionObj[3].setFrame(12);
                positionObj[4].setFrame(GameResources.lapCount);
                positionObj[0].setOffset(1, 1);
                positionObj[1].setOffset(9, 1);
                positionObj[2].setOffset(15, 1);
                positionObj[3].setOffset(19, 1);
                positionObj[4].setOffset(23, 1);
                scene.addLayer(positionObj[0]);
                scene.addLayer(positionObj[1]);
                scene.addLayer(positionObj[2]);
                scene.addLayer(positionObj[3]);
                scene.addLayer(positionObj[4]);
                // The second digit row exists only in gameMode 0, and release() repeats this check
                // before clearing it.
                if (GameResources.gameMode == 0) {
                    lapNumbers = new ImageStrip[7];
                    lapNumbers[0] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[1] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[2] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[3] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[4] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[5] = new ImageStrip(iconBg, 8, 8);
                    lapNumbers[6] = new ImageStrip(iconBg, 8, 8);
                    // Seven glyphs per row: a digit, frame 10, two digits, frame 11, then two
                    // digits. Only indices 0, 2, 3, 5 and 6 change later in update().
                    lapNumbers[0].setFrame(0);
                    lapNumbers[1].setFrame(10);
                    lapNumbers[2].setFrame(0);
                    lapNumbers[3].setFrame(0);
                    lapNumbers[4].setFrame(11);
                    lapNumbers[5].setFrame(0);
                    lapNumbers[6].setFrame(0);
                    // Anchored to the right edge: with clipWidth 128 the row starts at x 102 and
                    // its last glyph sits at x 122. This row is at y 10.
                    lapNumbers[0].setOffset(GameResources.clipWidth-26, 10);
                    lapNumbers[1].setOffset(GameResources.clipWidth-23, 10);
                    lapNumbers[2].setOffset(GameResources.clipWidth-20, 10);
                    lapNumbers[3].setOffset(GameResources.clipWidth-16, 10);
                    lapNumbers[4].setOffset(GameResources.clipWidth-13, 10);
                    lapNumbers[5].setOffset(GameResources.clipWidth-10, 10);
                    lapNumbers[6].setOffset(GameResources.clipWidth-6, 10);
                    scene.addLayer(lapNumbers[0]);
                    scene.addLayer(lapNumbers[1]);
                    scene.addLayer(lapNumbers[2]);
                    scene.addLayer(lapNumbers[3]);
                    scene.addLayer(lapNumbers[4]);
                    scene.addLayer(lapNumbers[5]);
                    scene.addLayer(lapNumbers[6]);
                }
                    // The race time row is built in every mode, at y 1 above the gameMode 0 row.
                    timeNumbers = new ImageStrip[7];
                    timeNumbers[0] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[1] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[2] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[3] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[4] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[5] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[6] = new ImageStrip(iconBg, 8, 8);
                    timeNumbers[0].setFrame(0);
                    timeNumbers[1].setFrame(10);
                    timeNumbers[2].setFrame(0);
                    timeNumbers[3].setFrame(0);
                    timeNumbers[4].setFrame(11);
                    timeNumbers[5].setFrame(0);
                    timeNumbers[6].setFrame(0);
                    timeNumbers[0].setOffset(GameResources.clipWidth-26, 1);
                    timeNumbers[1].setOffset(GameResources.clipWidth-23, 1);
                    timeNumbers[2].setOffset(GameResources.clipWidth-20, 1);
                    timeNumbers[3].setOffset(GameResources.clipWidth-16, 1);
                    timeNumbers[4].setOffset(GameResources.clipWidth-13, 1);
                    timeNumbers[5].setOffset(GameResources.clipWidth-10, 1);
                    timeNumbers[6].setOffset(GameResources.clipWidth-6, 1);
                    scene.addLayer(timeNumbers[0]);
                    scene.addLayer(timeNumbers[1]);
                    scene.addLayer(timeNumbers[2]);
                    scene.addLayer(timeNumbers[3]);
                    scene.addLayer(timeNumbers[4]);
                    scene.addLayer(timeNumbers[5]);
                    scene.addLayer(timeNumbers[6]);
            } catch (Exception e) {
                System.out.println("E : " + e);
            }
            freezeTime = 0;
            totalTime = 0;
            positionArray = new int[4];
            finishCount = 0;
            // fastestLap starts from the stored best time for the current stage.
            fastestLap = GameResources.bestTimes[GameResources.stage];
                        // Relies on setStartPos() having placed karts[0]. Centres the view on it, in
                        // pixels.
                        cameraX = (karts[0].x >> 8) - (GameResources.clipWidth >> 1);
                        cameraY = (karts[0].y >> 8) - (GameResources.clipHeight >> 1);
            // The buffer is filled after the camera is computed, so the first frame shows the area
            // around the player's start.
            trackMap.fillBuffer(cameraX, cameraY);
            System.gc();
        } catch (Exception ex) {
            // errorText and errorMessage keep the exception text. The constructor does not rethrow, so fields
            // assigned after the failure stay null.
            System.out.println("Exc : " + ex);
            errorText = ex.toString();
            errorMessage = ex.getMessage();
            ex.printStackTrace();
        }

    }

    /**
     * Clears every reference the constructor made so the garbage collector can free the images and
     * tables. All arrays must exist, so this assumes construction finished.
     */
    public void release() {
        for (int i = 0; i < 5; i++) {
            positionObj[i] = null;
        }
        positionObj = null;
        // This must match the constructor's check, since lapNumbers exists only when gameMode
        // was 0 there. GameResources.gameMode must not change while this screen is alive.
        if (GameResources.gameMode == 0) {
            for (int i = 0; i < 7; i++) {
                lapNumbers[i] = null;
            }
            lapNumbers = null;
        }
            for (int i = 0; i < 7; i++) {
                timeNumbers[i] = null;
            }
            timeNumbers = null;
        powerUpIcon = null;
        for (int i = 0; i < 4; i++) {
            iconObjects[i] = null;
        }

        iconObjects = null;
        for (int i = 0; i < 4; i++) {
            kartSprites[i] = null;
        }
        kartSprites = null;
        for (int i = 0; i < 4; i++) {
            kartSkins[i] = null;
        }
        kartSkins = null;
        karts[0] = null;
        karts[1] = null;
        karts[2] = null;
        karts[3] = null;
        karts = null;
        effectSprites[0] = null;
        effectSprites[1] = null;
        effectSprites[2] = null;
        effectSprites[3] = null;
        effectSprites = null;
        trackMap = null;
        scene = null;
        collisionMask = null;
        zoneBytes = null;
        wayBytes = null;
        positionArray = null;
        beepMelody = null;
        beepComposer = null;
        fanfareMelody = null;
        fanfareComposer = null;
        System.gc();
    }
    // Orders the karts by y so that lower ones are drawn on top
    private int[] rankKartsByY()
    {
        // Starts as the identity order, so karts with equal y keep their index order, since only a
        // strict > swaps.
        int[] resultOrder = new int[4];
        resultOrder[0] = 0;
        resultOrder[1] = 1;
        resultOrder[2] = 2;
        resultOrder[3] = 3;
        boolean qwe = false;
        // A bubble sort with up to three passes, enough to sort four entries. A pass without a
        // swap ends the sort early. Example: y values 300, 100, 200, 50 for karts 0 to 3 give
        // {1,2,3,0} after pass one, {1,3,2,0} after pass two and {3,1,2,0} after pass three.
        for (int i = 0; i < 3; i++)
        {
            if (karts[resultOrder[i]].y > karts[resultOrder[i+1]].y)
            {
                int sg = resultOrder[i];
                resultOrder[i] = resultOrder[i+1];
                resultOrder[i+1] = sg;
                qwe = true;
            }
        }
        if (qwe)
        {
            qwe = false;
            for (int i = 0; i < 3; i++)
            {
                if (karts[resultOrder[i]].y > karts[resultOrder[i+1]].y)
                {
                    int sg = resultOrder[i];
                    resultOrder[i] = resultOrder[i+1];
                    resultOrder[i+1] = sg;
                    qwe = true;
                }
            }
        }
        // The third pass does not set qwe, because no fourth pass follows it.
        if (qwe)
        {
            for (int i = 0; i < 3; i++)
            {
                if (karts[resultOrder[i]].y > karts[resultOrder[i+1]].y)
                {
                    int sg = resultOrder[i];
                    resultOrder[i] = resultOrder[i+1];
                    resultOrder[i+1] = sg;
                }
            }
        }
        return resultOrder;
    }

    public void update()
    {
                // Camera centre is the player's pixel position minus half the screen.
                cameraX = (karts[0].x >> 8) - (GameResources.clipWidth >> 1);
                cameraY = (karts[0].y >> 8) - (GameResources.clipHeight >> 1);
        // Adds a lead of the average of the current and previous velocity, in pixels: (vx +
        // prevVx) >> 9 equals their mean shifted by 8. With vx and prevVx both 512, the view
        // shifts 2 pixels ahead.
        cameraX += (karts[0].vx + karts[0].prevVx) >> 9;
        cameraY += (karts[0].vy + karts[0].prevVy) >> 9;

                int[] drawOrder = rankKartsByY();

         // Skins must be swapped before draw(), because a sprite slot can show a different kart
         // each frame as the y order changes.
         kartSprites[0].image = kartSkins[drawOrder[0]];
         kartSprites[1].image = kartSkins[drawOrder[1]];
         kartSprites[2].image = kartSkins[drawOrder[2]];
         kartSprites[3].image = kartSkins[drawOrder[3]];

        karts[drawOrder[0]].draw(kartSprites[0],cameraX, cameraY);
        karts[drawOrder[1]].draw(kartSprites[1],cameraX, cameraY);
        karts[drawOrder[2]].draw(kartSprites[2],cameraX, cameraY);
        karts[drawOrder[3]].draw(kartSprites[3],cameraX, cameraY);
        // Every pool slot is advanced each frame, with the same camera offset as the karts.
        effectSprites[0].advance(cameraX, cameraY);
        effectSprites[1].advance(cameraX, cameraY);
        effectSprites[2].advance(cameraX, cameraY);
        effectSprites[3].advance(cameraX, cameraY);
         if (karts[0].powerUp != -1)
         {
             powerUpIcon.setFrame(karts[0].powerUp);
             // Bottom-left corner: the 16-pixel icon ends 1 pixel above the bottom edge.
             powerUpIcon.setOffset(1, GameResources.clipHeight-1-16);
         } else
         {
             powerUpIcon.setOffset(500, 500);
         }

         // Once kart 0's lap reaches GameResources.lapCount, the digit holds that value, the same
         // frame positionObj[4] shows.
         if (karts[0].lap < GameResources.lapCount)
         {
                 // Shows the lap counted from 1, so lap 0 gives frame 1, the constructor's
                 // starting frame. Only one digit is drawn, hence the %10.
                 positionObj[2].setFrame((karts[0].lap+1)%10);
         }
         else
         {
                 positionObj[2].setFrame(GameResources.lapCount);
         }
         // The map scroll uses the same camera as the sprites, so karts and track stay aligned.
         trackMap.setScroll(cameraX,cameraY);
                     if (GameResources.gameMode == 0) {
                        // Splits milliseconds into m:ss.cc digits: 83450 gives 1, then 83450/10000
                        // = 8, which %6 gives 2, then 3, 4 and 5, so the row reads 1:23.45.
                        // Minutes wrap after 9.
                        int ms = totalTime/60000;
                        lapNumbers[0].setFrame(ms%10);
                        ms = totalTime/10000;
                        lapNumbers[2].setFrame(ms%6);
                        ms = totalTime/1000;
                        lapNumbers[3].setFrame(ms%10);
                        ms = totalTime/100;
                        lapNumbers[5].setFrame(ms%10);
                        ms = totalTime/10;
                        lapNumbers[6].setFrame(ms%10);
                     }
                    // While freezeTime is above 0 it counts down once per update, and the shown race
                    // time stays frozen.
                    if (freezeTime == 0) {
                         // Same m:ss.cc split as the row above, but from raceTime.
                         int ms = raceTime/60000;
                        timeNumbers[0].setFrame(ms%10);
                        ms = raceTime/10000;
                        timeNumbers[2].setFrame(ms%6);
                        ms = raceTime/1000;
                        timeNumbers[3].setFrame(ms%10);
                        ms = raceTime/100;
                        timeNumbers[5].setFrame(ms%10);
                        ms = raceTime/10;
                        timeNumbers[6].setFrame(ms%10);
                    } else {
                        freezeTime--;
                    }

    }
    public void paint(Graphics g)
    {
        // Limits drawing to the screen size that the HUD offsets are based on.
        g.setClip(0, 0, GameResources.clipWidth, GameResources.clipHeight);

        scene.paintLayers(g, 0, 0);

        // Leaves g clipped to the screen and set to white after the layers are painted.
        g.setClip(0, 0, GameResources.clipWidth, GameResources.clipHeight);
        g.setColor(0xffffff);

    }
    public int getResistance(int x, int y)
    {
        // x9 is the pixel column inside the cell times 2, since each pixel takes two mask bits; y9
        // is the pixel row, 0 to 7.
        int x9 = (x>>7)&14;
        int y9 = (y>>8)&7;
        // The &63 wraps positions outside the 64 by 64 grid back onto it.
        int mapPos = mapCells[((x>>11)&63)+((y>>11)&63)*64];
        // Each tile has 8 rows of 2 bytes, and each byte holds 4 pixels. Example: pixel column 5,
        // row 3 gives x9 10, so the second byte at offset 7 is used and the shift is 2.
        int alphaPos = mapPos*16 + (y9<<1);
        if (x9 >= 8) { // the right half of a block is kept in the second mask byte
            alphaPos += 1;
            x9 &= 7;
        }
        // The value is shifted and masked to 2 bits, so the result is always 0 to 3, and the
        // leftmost pixel of each byte sits in the lowest bits.
        int z = collisionMask[alphaPos];
        z >>= x9;
        z &= 3;
    return z;
    }
    /**
     * wayBytes[0] is the value copied into numWaypoints. From byte 1 on, each zone is four bytes,
     * min x, min y, max x, max y, in map cells, and the bounds are inclusive.
     */
    public boolean inWayZone(int pos, int x, int y)
    {
        // Map-cell coordinates, the same units as the zone bounds.
        int x9 = (x>>11);
        int y9 = (y>>11);
        pos <<= 2;
        if (x9 < wayBytes[pos+1]) return false;
        if (y9 < wayBytes[pos+2]) return false;
        if (x9 > wayBytes[pos+3]) return false;
        if (y9 > wayBytes[pos+4]) return false;
        return true;

    }
    public int getWayZoneCenterX(int pos)
    {
        // Each zone index steps 4 bytes; the +1 in the reads skips the count byte.
        pos <<= 2;
        // Takes the middle cell (the average rounded down) and adds half a cell. Example: bounds
        // 10 and 13 give cell 11, so 11 * 2048 + 1024 = 23552, which is pixel 92.
        return (((wayBytes[pos+3] + wayBytes[pos+1])>>1)<<11) + (1<<10);
    }
    public int getWayZoneCenterY(int pos)
    {
        pos <<= 2;
        return (((wayBytes[pos+4] + wayBytes[pos+2])>>1)<<11) + (1<<10);
    }
    /**
     * Zones here start after the first eight four-byte records (bytes 1 to 32), which setStartPos()
     * reads as the four start slots, so zone 0 begins at byte 33.
     */
    public boolean inLapZone(int pos, int x, int y)
    {
        int x9 = (x>>11);
        int y9 = (y>>11);
        pos += 8;
        pos <<= 2;
        if (x9 < zoneBytes[pos+1]) return false;
        if (y9 < zoneBytes[pos+2]) return false;
        if (x9 > zoneBytes[pos+3]) return false;
        if (y9 > zoneBytes[pos+4]) return false;
        return true;
    }
    public void setStartPos(int pos, Car car)
    {
        int xx, yy, aa;
        // The karts array must be filled before this runs, because the player is recognised by
        // identity with karts[0]. When gameMode is not 0, only the player is placed, and the
        // other karts are parked at 0,0 with angle 0.
        if (GameResources.gameMode != 0 && car != karts[0]) {
            car.x = 0;
            car.y = 0;
            car.angle = 0;
        } else {
            // Each start slot spans two four-byte records, 8 bytes: the first is the kart's zone,
            // the second a point the heading is taken from.
            pos <<= 3;
            // Centre of the middle cell plus 1<<7, which is half a pixel. Example: bounds 10 and
            // 12 give 11 * 2048 + 1024 + 128 = 23680.
            xx = (((zoneBytes[pos+1] + zoneBytes[pos+3])>>1)<<11) + (1<<10) + (1<<7);
            yy = (((zoneBytes[pos+2] + zoneBytes[pos+4])>>1)<<11) + (1<<10) + (1<<7);
            int x3 = (((zoneBytes[pos+5] + zoneBytes[pos+7])>>1)<<11) + (1<<10) + (1<<7);
            int y3 = (((zoneBytes[pos+6] + zoneBytes[pos+8])>>1)<<11) + (1<<10) + (1<<7);
            // Both differences run from the second point back to the start, and << binds looser
            // than -, so varg is (yy - y3) doubled.
            int ho = -(x3-xx);
            int varg = yy-y3 << 1;

            // The angle comes from GameResources.approxAngle() applied to these two differences.
            aa = GameResources.approxAngle(ho, varg, 0, -1);
            car.x = xx;
            car.y = yy;
            car.angle = aa;
        }
    }

    public void createGum(Car car)
    {
        int i = 0;
        while((i < 4) && (effectSprites[i].ticksLeft != 0)) i++;
        if (i != 4)
        {
            effectSprites[i].owner = car;
            // Lives 25 ticks, starts on the car and stays still, unlike the 15-tick moving effect
            // from fireEgg().
            effectSprites[i].ticksLeft = 25;
            effectSprites[i].posX = car.x;
            effectSprites[i].posY = car.y;
            effectSprites[i].velX = 0;
            effectSprites[i].velY = 0;
            effectSprites[i].view.setFrame(15);
        }
    }
    public void fireEgg(Car car)
    {
        // Uses the same pool and free-slot rule as createGum(), so the two kinds of effect compete
        // for four slots.
        int i = 0;
        while((i < 4) && (effectSprites[i].ticksLeft != 0)) i++;
        if (i != 4)
        {
            effectSprites[i].owner = car;
            effectSprites[i].ticksLeft = 15;
            effectSprites[i].posX = car.x;
            effectSprites[i].posY = car.y;
            // The spark leaves with the car's velocity plus a push from sinTable scaled by 16.
            // The y part reads the entry 64 further on, so car.angle + 64 must be a valid index.
            effectSprites[i].velX = car.vx + (GameResources.sinTable[car.angle]<<4);
            effectSprites[i].velY = car.vy + (-GameResources.sinTable[car.angle + 64]<<4);
            effectSprites[i].view.setFrame(16);
        }
    }
    /**
     * Ranks the karts best first into positionArray. A finished kart scores 2^30 minus its
     * finishCount, so an earlier finisher ranks first. A kart still racing scores its lap in
     * bits 28 and up, then waypoint times 2^20 less its distance to that waypoint, so laps count
     * first and a shorter distance ranks higher. For | to act as addition the lower part must stay
     * within 0 to 2^28 - 1, and laps up to 3 keep the score below 2^30.
     */
    public void computeFinishPlaces()
    {
        // Scores are built first so the sort below compares plain ints.
        int[] finishRecords = new int[4];
        for (int i = 0; i < 4; i++) {
            positionArray[i] = i;
            if (karts[i].finishPlace != -1) {
            // 1073741824 is 2^30. Example: finishPlace 0 scores 2^30 and finishPlace 1 scores one
            // less, so the earlier finisher sorts first.
            finishRecords[i] = 1073741824 - karts[i].finishPlace;
        } else
        {
            finishRecords[i] = (karts[i].lap<<28) | ((karts[i].triggerIndex<<20) - karts[i].distanceSquaredToTarget());
        }
        }
        boolean qwe = false;
        // The same three-pass bubble sort as rankKartsByY(), but descending, so the highest score
        // ends up first; equal scores keep the lower kart index first.
        for (int i = 0; i < 3; i++)
        {
            if (finishRecords[positionArray[i]] < finishRecords[positionArray[i+1]])
            {
                int sg = positionArray[i];
                positionArray[i] = positionArray[i+1];
                positionArray[i+1] = sg;
                qwe = true;
            }
        }
        if (qwe)
        {
            qwe = false;
            for (int i = 0; i < 3; i++)
            {
                if (finishRecords[positionArray[i]] < finishRecords[positionArray[i+1]])
                {
                    int sg = positionArray[i];
                    positionArray[i] = positionArray[i+1];
                    positionArray[i+1] = sg;
                    qwe = true;
                }
            }
        }
        if (qwe)
        {
            for (int i = 0; i < 3; i++)
            {
                if (finishRecords[positionArray[i]] < finishRecords[positionArray[i+1]])
                {
                    int sg = positionArray[i];
                    positionArray[i] = positionArray[i+1];
                    positionArray[i+1] = sg;
                }
            }
        }
        // Set to 4 on every call, whatever the karts' finish states are.
        finishCount = 4;
        // finishPosition gets kart 0's place counted from 0: positionArray {2, 0, 3, 1} gives 1.
        int i = 0;
        // The loop stops at 4 if kart 0 is missing, but positionArray always holds 0 to 3 here, so
        // it finds kart 0.
        while (i < 4 && positionArray[i] != 0) {
            i++;
        }
        GameResources.finishPosition = i;
    }
}
