/*
 * Holds the game's shared state in static fields: the display, the random source, the level
 * archive, the race screen, stage and mode, the settings, the five best times, and fixed character
 * tables and text keys. Constructing it fills that state in three steps, in this order: localized
 * strings from lang.loc, fixed-point lookup tables from tables.bin, and saved settings from the
 * record store. After that, getText looks strings up by key and approxAngle uses the loaded
 * tables. saveSettings writes back the same record layout that loadSettings parses, and screens
 * read and write the fields directly.
 */
package racer;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameResources{
    public static MIDlet midlet;
    public static Display display;
    public static Random random;

    public static ResourceArchive levelArchive;
    public static RaceScreen engine;

    public static int stage;    
    public static int lapCount;    
    public static int gameMode;

    public static int finishPosition;
    public static int returnState;

    public static int clipWidth;
    public static int clipHeight;

    public static int[] characters = new int[] {0,1,2,2};

    public static boolean soundOn;
    public static boolean vibrationOn;

    public static int unlocked;
    public static int fps = 0;

    public static final String RECORD_STORE_NAME = "MHKR-Data";
    public static final String[] RESOURCE_PATHS = {
            "/des.bin",
            "/can.bin",
            "/out.bin",
            "/lav.bin",
            "/ice.bin"
    };

    public static final int[][] CHARACTER_STATS ={
            { 1,1,1 },
            { 1,1,1 },
            { 2,0,1 },
            { 2,1,0 },
            { 0,2,1 }
    };

    public static final int[][] CHARACTER_DATA ={
            {128,2816,224,96,2048,128},
            {128,2816,224,96,2048,128},
            {144,2304,224,112,1792,128},
            {144,2816,192,112,2048,112 },
            {112,3328,224,64,2304,128 }
    };    

    public final static int CAR_TYPE_1=1;
    public final static int CAR_TYPE_2=2;
    public final static int CAR_TYPE_3=3;
    public final static int CAR_TYPE_4=4;
    public final static int CAR_TYPE_5=5;
    public final static int CAR_TYPE_6=6;
    public final static int CAR_TYPE_7=7;

    public final static int SLOT_0= 0;
    public final static int SLOT_1= 1;

    public final static int TEXT_LOADING=0;
    public final static int TEXT_MAIN_MENU_START=1;
    public final static int TEXT_MAIN_MENU_OPTIONS=2;
    public final static int TEXT_MAIN_MENU_EXIT=3;
    public final static int TEXT_OPTION_HEADER=4;
    public final static int TEXT_OPTION_START_GAME=5;
    public final static int TEXT_OPTION_INSTRUCTIONS=6;
    public final static int TEXT_OPTION_EXIT=7;
    public final static int TEXT_PAUSE=8;
    public final static int TEXT_UNPAUSE=9;
    public final static int TEXT_INSTRUCTIONS_HEADER=10;
    public final static int TEXT_INSTRUCTIONS=11;
    public final static int TEXT_SOUND_ON=12;
    public final static int TEXT_SOUND_OFF=13;
    public final static int TEXT_VIBRATION_ON=14;
    public final static int TEXT_VIBRATION_OFF=15;
    public final static int TEXT_GP=16;
    public final static int TEXT_TT=17;
    public final static int TEXT_ENTER_NAME=18;
    public final static int TEXT_SEL_CHAR=19;
    public final static int TEXT_SEL_LEVEL=20;
    public final static int TEXT_TRACK=21;
    public final static int TEXT_CHAR=22;
    public final static int TEXT_FIRST=23;
    public final static int TEXT_SECOND=24;
    public final static int TEXT_THIRD=25;
    public final static int TEXT_FOURTH=26;
    public final static int TEXT_FIRST_NEEDED=27;
    public final static int TEXT_THIRD_NEEDED=28;
    public final static int TEXT_LEVEL_0_NAME=29;
    public final static int TEXT_LEVEL_1_NAME=30;
    public final static int TEXT_LEVEL_2_NAME=31;
    public final static int TEXT_LEVEL_3_NAME=32;
    public final static int TEXT_LEVEL_4_NAME=33;
    public final static int TEXT_ACCELERATION=34;
    public final static int TEXT_SPEED=35;
    public final static int TEXT_SLIDE=36;
    public final static int TEXT_WELL_DONE=37;
    public final static int TEXT_YOU_FAILED=38;
    public final static int TEXT_UNLOCK_0=39;
    public final static int TEXT_UNLOCK_1=40;
    public final static int TEXT_UNLOCK_2=41;
    public final static int TEXT_YES=42;
    public final static int TEXT_NO=43;
    public final static int TEXT_OK=44;
    public final static int TEXT_CONTINUE=45;
    public final static int TEXT_NEXT=46;
    public final static int TEXT_BACK=47;
    public final static int TEXT_INFO=48;
    public final static int TEXT_SEND=49;
    public final static int TEXT_CANCEL=50;
    public final static int TEXT_ENTER_NUMBER=51;
    public final static int TEXT_CONGRATS=52;
    public final static int TEXT_SMS=53;
    public final static int TEXT_ABOUT=54;
    public final static int TEXT_ABOUT_DESC=55;
    public final static int TEXT_SMS_1=56;
    public final static int TEXT_SMS_2=57;
    public final static int TEXT_SMS_3=58;
    public final static int TEXT_FASTEST=59;
    public final static int TEXT_MORE_SMS=60;
    public final static int TEXT_BY=61;
    public final static int TEXT_PRESS_TO_PLAY=62;
    public final static int TEXT_PRESS_TO_CONTINUE=63;
    public final static int TEXT_PRESS_TO_PLAY_2=64;
    public final static int TEXT_PRESS_TO_CONTINUE_2=65;
    public final static int TEXT_BEST_1=66;
    public final static int TEXT_BEST_2=67;
    public final static int TEXT_BEST_3=68;
    public final static int TEXT_BEST_4=69;
    public final static int TEXT_TITLE=70;
    public final static int TEXT_OPTION_INST_1=71;
    public final static int TEXT_OPTION_INST_TURBO=72;
    public final static int TEXT_OPTION_INST_GUM=73;
    public final static int TEXT_OPTION_INST_EGG=74;
    public final static int TEXT_OPTION_INST_2=75;
    public final static int TEXT_CHAR_NAME_0=76;
    public final static int TEXT_CHAR_NAME_1=77;
    public final static int TEXT_CHAR_NAME_2=78;
    public final static int TEXT_CHAR_NAME_3=79;
    public final static int TEXT_CHAR_NAME_4=80;
    public final static int TEXT_SELECT=81;


    /**
     * Filled by the constructor from tables.bin; they stay zero if that file is absent.
     * approxAngle indexes atan2Table with 0..7 and atanTable with 0..512.
     */
    public static final int[] sinTable=new int[320];
    public static final int[] atan2Table=new int[8];
    public static final short[] atanTable=new short[513];

    public static String playerName;
    /**
     * Parallel with bestTimes by index. Each default time of 120000 ms prints through formatTime
     * as "2:00.00".
     */
    public static String[] bestNames = { "Alex","Robin","Casey","Jordan","Taylor" };
    public static int[] bestTimes = { 1*120*1000,1*120*1000,1*120*1000,1*120*1000,1*120*1000 };

    /**
     * Parallel arrays with keys in ascending order, as getText's binary search requires. langCount
     * is 0 and both arrays are null when no lang.loc was read.
     */
    private static String[] langValues;
    private static short[] langKeys;
    private static short langCount=0;

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    private short readShort(InputStream s)throws Exception{
        int a=s.read();
        int b=s.read();
        return(short)((a & 0xFF) | ((b & 0xFF) << 8));
    }

    /**
     * Little-endian like readShort: the first byte read is the least significant.
     */
    private int readInt(InputStream s)throws Exception{
        int a=s.read();
        int b=s.read();
        int c=s.read();
        int d=s.read();
        return (a & 0xFF) | ((b & 0xFF) << 8) | ((c & 0xFF) << 16) | ((d & 0xFF) << 24);
    }

    /**
     * Reads single bytes up to a zero byte and turns each into a char 0..255 with no charset
     * decoding. '|' becomes a line break so one entry can span lines.
     */
    private static String readString(InputStream s)throws Exception{
        String text="";
        int ch=s.read();
        while(ch != 0){
            if(ch=='|')
                ch='\n';
            text+=(char)ch;
            ch=s.read();
        }
        return text;
    }

    /**
     * The defaults set here are the values left in place when a file or the saved record is
     * absent, because loadSettings only overwrites them when a record exists.
     */
    public GameResources(MIDlet midlet){

        System.gc();
        // Fixed clip area, used by MenuScreen2.paint for setClip.
        clipHeight = 80;
        clipWidth = 101;

        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        random = new Random();

        soundOn = true;
        vibrationOn = true;

        unlocked = 0;
        finishPosition = 0;
        returnState = 0;
        gameMode = 0;
        playerName = "Player";

        InputStream s=null;
        // One try covers both files, so a read error in lang.loc also skips tables.bin. Values
        // read before the error stay in place.
        try{
            // lang.loc layout: a short count, then per entry a short key and a zero-terminated
            // string.
            if((s=getClass().getResourceAsStream("/lang.loc")) != null){
                langCount=readShort(s);
                langKeys=new short[langCount];
                langValues=new String[langCount];
                for(int textCount=0; textCount != langCount; textCount++){
                    langKeys[textCount]=readShort(s);
                    langValues[textCount]=readString(s);
                }
                s.close();
            }else{
                // With no strings, langCount 0 makes every getText call print a message and return
                // null.
                langCount=0;
                langKeys=null;
                langValues=null;
            }

            InputStream s_=null;
            // tables.bin has no header: 320 ints, then 8 ints, then 513 shorts, all little-endian,
            // read in exactly this order.
            if((s_=getClass().getResourceAsStream("/tables.bin")) != null){
                for(int index=0; index != 320; index++)
                    sinTable[index]=readInt(s_);
                for(int index=0; index != 8; index++)
                    atan2Table[index]=readInt(s_);
                for(int index=0; index != 513; index++)
                    atanTable[index]=readShort(s_);
                s_.close();
            }
        }catch(Exception e){}

        levelArchive = new ResourceArchive();

        stage = 0;
        lapCount = 1;
        // Runs last so that a saved record overrides the defaults set above.
        loadSettings(GameResources.RECORD_STORE_NAME);

        System.gc();        
    }

    /**
     * Binary search over langKeys. With keys {1,4,9}, looking up 9 starts at centre 1 (key 4 < 9),
     * moves start to 2, and finds it at centre 2. Looking up 5 narrows start and end to 2 and
     * returns null.
     */
    public static String getText(int i){
        int start=0,end=langCount,centre=(end + start) >> 1;
        // The centre == langCount test stops the search from reading past the last key, and from
        // touching null arrays when langCount is 0. Both cases fall through to the start == end
        // exit.
        while(centre == langCount || langKeys[centre] != i){
            if(start == end){
                System.out.println("Text " + i + " not found");
                return null;
            }
            if(langKeys[centre] > i) end=centre;
            else if(langKeys[centre] < i) start=centre + 1;
            centre=(end + start) >> 1;
        }
        return langValues[centre];
    }

    /**
     * Record 1 layout: sound, vibration and unlocked bytes, then a name length byte and the name.
     * Five entries follow, each a 4-byte little-endian time, a length byte and a name. Returns
     * false on any store error.
     */
    public static boolean loadSettings(String recordStoreName){

        int storeLen, recCount;
        RecordStore store;

        try{
            // The true flag creates an empty store if none exists.
            store=RecordStore.openRecordStore(recordStoreName,true);
        }catch(Exception ex){
            return false;
        }

        try{
            recCount=store.getNumRecords();
            // Only record id 1 is read. An empty store skips parsing below and returns true, so
            // the defaults stay.
            storeLen=(recCount != 0) ? store.getRecordSize(1) : 0;
        }catch(Exception ex){
            return false;
        }

        if(recCount != 0){
            byte[] recData=new byte[storeLen];
            try{
                // A short read returns before any field is changed.
                if(store.getRecord(1,recData,0) != storeLen){
                    return false;
                }
            }catch(Exception ex){
                return false;
            }

            int dataIdx=0;

            soundOn = recData[dataIdx++] != 0;
            vibrationOn = recData[dataIdx++] != 0;
            unlocked = recData[dataIdx++];

            // A length byte precedes the name bytes, which are decoded with the platform default
            // charset, matching getBytes in saveSettings.
            playerName = new String(  recData, dataIdx+1,recData[dataIdx] );
            dataIdx+= recData[dataIdx]+1;
            
            
            
            for (int i=0;i<5;i++){
                // Java evaluates the operands left to right, so the four dataIdx++ reads go in
                // order. The bytes 0xC0,0xD4,0x01,0x00 give 0x1D4C0 = 120000.
                bestTimes[i] = recData[dataIdx++] & 0xff | (recData[dataIdx++]&0xff)<<8 | (recData[dataIdx++]&0xff)<<16 | (recData[dataIdx++]&0xff)<<24;
                bestNames[i] = new String(  recData, dataIdx+1,recData[dataIdx] );
                // Skips the length byte plus the name bytes, which lands on the next entry's time.
                dataIdx += recData[dataIdx]+1;
                
            }
            
        }
       
        
        try{
            store.closeRecordStore();
        }catch(Exception e){
            return false;
        }
        return true;        
    }

    /**
     * Writes fields in exactly the order loadSettings reads them. Any change to one layout must be
     * made in the other.
     */
    public static boolean saveSettings(String recordStoreName) {
        RecordStore store;
        try{
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch(Exception ex) {
            return false;
        }

        byte[] nameByteArray = playerName.getBytes();

        byte[] mbn1 = bestNames[0].getBytes();
        byte[] mbn2 = bestNames[1].getBytes();
        byte[] mbn3 = bestNames[2].getBytes();
        byte[] mbn4 = bestNames[3].getBytes();
        byte[] mbn5 = bestNames[4].getBytes();


        // With the default names ("Player" plus Alex, Robin, Casey, Jordan, Taylor, all ASCII)
        // this is 4+6 + 5*(4+1) + 26 = 61 bytes.
        byte[] data = new byte[4 //sound, vibration, unlocked & length of name
                +nameByteArray.length // name
                +4 //score 1
                +1+mbn1.length
                +4 //score 2
                +1+mbn2.length
                +4 //score 3
                +1+mbn3.length
                +4 //score 4
                +1+mbn4.length
                +4 //score 5
                +1+mbn5.length
        ];


        int dataIdx=0;

        data[dataIdx++] = soundOn ? (byte)1:(byte)0;
        data[dataIdx++] = vibrationOn ? (byte)1:(byte)0;

        // One byte, read back signed, so unlocked must stay within 0..127.
        data[dataIdx++] = (byte)unlocked;

        // Name lengths are stored in one byte each, like the five best-name lengths below.
        data[dataIdx++] = (byte)nameByteArray.length;
        for (int i=0;i<nameByteArray.length;i++)
            data[dataIdx+i] =   nameByteArray[i];
        dataIdx += nameByteArray.length;

        // Least significant byte first, mirroring the reassembly in loadSettings.
        data[dataIdx++] = (byte)(bestTimes[0] & 0xff);
        data[dataIdx++] = (byte)(( bestTimes[0] >> 8)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[0] >> 16)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[0] >> 24)&0xff);

        data[dataIdx++] = (byte)mbn1.length;
        for (int i=0;i<mbn1.length;i++)
            data[dataIdx+i] = mbn1 [i] ;
        dataIdx += mbn1.length;

        data[dataIdx++] = (byte)(bestTimes[1] & 0xff);
        data[dataIdx++] = (byte)(( bestTimes[1] >> 8)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[1] >> 16)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[1] >> 24)&0xff);

        data[dataIdx++] = (byte)mbn2.length;
        for (int i=0;i<mbn2.length;i++)
            data[dataIdx+i] = mbn2 [i] ;
        dataIdx += mbn2.length;

        data[dataIdx++] = (byte)(bestTimes[2] & 0xff);
        data[dataIdx++] = (byte)(( bestTimes[2] >> 8)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[2] >> 16)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[2] >> 24)&0xff);

        data[dataIdx++] = (byte)mbn3.length;
        for (int i=0;i<mbn3.length;i++)
            data[dataIdx+i] = mbn3 [i] ;
        dataIdx += mbn3.length;
        
        data[dataIdx++] = (byte)(bestTimes[3] & 0xff);
        data[dataIdx++] = (byte)(( bestTimes[3] >> 8)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[3] >> 16)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[3] >> 24)&0xff);

        data[dataIdx++] = (byte)mbn4.length;
        for (int i=0;i<mbn4.length;i++)
            data[dataIdx+i] = mbn4 [i] ;
        dataIdx += mbn4.length;

        data[dataIdx++] = (byte)(bestTimes[4] & 0xff);
        data[dataIdx++] = (byte)(( bestTimes[4] >> 8)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[4] >> 16)&0xff);
        data[dataIdx++] = (byte)(( bestTimes[4] >> 24)&0xff);

        data[dataIdx++] = (byte)mbn5.length;
        for (int i=0;i<mbn5.length;i++)
            data[dataIdx+i] = mbn5 [i] ;
        dataIdx += mbn5.length;        


        int recCount;
        try{
            recCount = store.getNumRecords();
        } catch (Exception ex){
            return false;
        }

        // If exactly one record exists, it is overwritten. Otherwise a record is added; on a new
        // store that creates record 1, which loadSettings reads.
        if(recCount == 1) {
            try{
                store.setRecord(1, data, 0, dataIdx);
            } catch(Exception ex) {
                return false;
            }
        } else {
            try{
                store.addRecord(data, 0, data.length);
            } catch(Exception ex) {
                return false;
            }
        }

        try{
            store.closeRecordStore();
        } catch(Exception ex) {
            return false;
        }

        return true;
    }


    /**
     * Returns a direction in 0..255 for the vector from point 1 to point 2, built from the two
     * loaded atan tables.
     */
    public static int approxAngle(int pointx1,int pointy1,int pointx2,int pointy2){
        int diffx, diffy, octant;

        diffx=pointx2 - pointx1;
        diffy=pointy2 - pointy1;

        // Coincident points return 0 before any division. Past this check diffx can't be 0, since
        // a zero diffx with nonzero diffy is swapped below.
        if(diffx == 0 && diffy == 0){
            return 0;
        }else{
            // Octant bits: 4 for negative x, 2 for negative y, 1 when the axes are swapped, giving
            // an atan2Table index of 0..7.
            octant=0;
            if(diffx < 0){
                diffx=-diffx;
                octant += 4;
            }
            if(diffy < 0){
                diffy=-diffy;
                octant += 2;
            }
            // Swapping keeps diffy <= diffx, so the quotient below never exceeds 512, the last
            // atanTable index.
            if(diffy > diffx){
                octant++;
                int temporary=diffx;
                diffx=diffy;
                diffy=temporary;
            }

            // Example: diffx 10 and diffy 5 give (5<<9)/10 = 256, so atanTable[256] is read.
            int angle=atanTable[(diffy << 9) / diffx] + atan2Table[octant];
            if(angle < 0) angle=-angle;
            // Adding 0x4000 adds 64 after the shift by 8, and the mask wraps the result into
            // 0..255.
            return((angle + 0x4000) >> 8) & 0xFF;
        }
    }

    /**
     * time is in milliseconds and prints as minutes:seconds.hundredths. 75430 gives "1:15.43".
     */
    public static String formatTime(int time){
        // Minutes wrap modulo 99, so 99 minutes shows as 0.
        String str=time / 60000 % 99 + ":";
        int temp=time / 1000 % 60;
        if(temp < 10) str += "0";
        str += temp + ".";
        // time / 10 is in hundredths of a second, so % 100 keeps the fraction of the current
        // second.
        temp=time / 10 % 100;
        if(temp < 10) str += "0";
        str += temp;

        return str;
    }
}
