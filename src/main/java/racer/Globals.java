/*
 * Holds the game's shared state as static fields: screen size, the current level, mode and lap
 * count, player options, the five best-lap records, the text table and lookup tables. Constructing
 * one instance fills those statics. It resets the settings, loads text entries from /lang.loc and
 * fixed-point tables from /tables.bin, then lays saved options and records over the defaults
 * through readStorage. findString and getAngle only give meaningful results after that
 * construction. readStorage and writeStorage share one single-record layout in the "MHKR-Data"
 * record store, and getTimeStr formats millisecond times for display.
 */
package racer;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Globals
{
	public static World          GameWorld;
	public static int            fps = 0;
	
	public static final String   mStorageName    = "MHKR-Data";
	public static final String[] mLevelFileNames = { "/des.bin", "/can.bin", "/out.bin", "/lav.bin", "/ice.bin" };

	/**
	 * One row per character, five rows, the same count as TEXT_CHAR_NAME_0 to TEXT_CHAR_NAME_4;
	 * each row holds three values between 0 and 2.
	 */
	public static final int[][] mCharacterStats =
	{
    	{ 1, 1, 1 },
    	{ 1, 1, 1 },
    	{ 2, 0, 1 },
    	{ 2, 1, 0 },
    	{ 0, 2, 1 }
	};
 		
	/**
	 * Same five-row order as mCharacterStats, with six values per character.
	 */
	public static final int[][] mCharacterData =
	{
		{128, 2816, 224,  96,  2048, 128 },
		{128, 2816, 224,  96,  2048, 128 },
		{144, 2304, 224, 112,  1792, 128 },
		{144, 2816, 192, 112,  2048, 112 },
		{112, 3328, 224,  64,  2304, 128 }
	};                                       
	                                         
	public static final int GAMESTATE_TITLE            = 1;
	public static final int GAMESTATE_LOAD_LEVEL       = 2;
	public static final int GAMESTATE_GAME             = 3;
	public static final int GAMESTATE_CHAR             = 4;
	public static final int GAMESTATE_GP               = 5;
	public static final int GAMESTATE_BT               = 6;
	public static final int GAMESTATE_EXIT             = 7;
	
	public static final int GAMEMODE_GRAND_PRIX        = 0;
	public static final int GAMEMODE_TIME_TRIAL        = 1;
	
	public static final int TEXT_LOADING               = 0;
	public static final int TEXT_MAIN_MENU_START       = 1;
	public static final int TEXT_MAIN_MENU_OPTIONS     = 2;
	public static final int TEXT_MAIN_MENU_EXIT        = 3;
	public static final int TEXT_OPTION_HEADER         = 4;
	public static final int TEXT_OPTION_START_GAME     = 5;
	public static final int TEXT_OPTION_INSTRUCTIONS   = 6;
	public static final int TEXT_OPTION_EXIT           = 7;
	public static final int TEXT_PAUSE                 = 8;
	public static final int TEXT_UNPAUSE               = 9;
	public static final int TEXT_INSTRUCTIONS_HEADER   = 10;
	public static final int TEXT_INSTRUCTIONS          = 11;
	public static final int TEXT_SOUND_ON              = 12;
	public static final int TEXT_SOUND_OFF             = 13;
	public static final int TEXT_VIBRATION_ON          = 14;
	public static final int TEXT_VIBRATION_OFF         = 15;
	public static final int TEXT_GP                    = 16;
	public static final int TEXT_TT                    = 17;
	public static final int TEXT_ENTER_NAME            = 18;
	public static final int TEXT_SEL_CHAR              = 19;
	public static final int TEXT_SEL_LEVEL             = 20;
	public static final int TEXT_TRACK                 = 21;
	public static final int TEXT_CHAR                  = 22;
	public static final int TEXT_FIRST                 = 23;
	public static final int TEXT_SECOND                = 24;
	public static final int TEXT_THIRD                 = 25;
	public static final int TEXT_FOURTH                = 26;
	public static final int TEXT_FIRST_NEEDED          = 27;
	public static final int TEXT_THIRD_NEEDED          = 28;
	public static final int TEXT_LEVEL_0_NAME          = 29;
	public static final int TEXT_LEVEL_1_NAME          = 30;
	public static final int TEXT_LEVEL_2_NAME          = 31;
	public static final int TEXT_LEVEL_3_NAME          = 32;
	public static final int TEXT_LEVEL_4_NAME          = 33;
	public static final int TEXT_ACCELERATION          = 34;
	public static final int TEXT_SPEED                 = 35;
	public static final int TEXT_SLIDE                 = 36;
	public static final int TEXT_WELL_DONE             = 37;
	public static final int TEXT_YOU_FAILED            = 38;
	public static final int TEXT_UNLOCK_0              = 39;
	public static final int TEXT_UNLOCK_1              = 40;
	public static final int TEXT_UNLOCK_2              = 41;
	public static final int TEXT_YES                   = 42;
	public static final int TEXT_NO                    = 43;
	public static final int TEXT_OK                    = 44;
	public static final int TEXT_CONTINUE              = 45;
	public static final int TEXT_NEXT                  = 46;
	public static final int TEXT_BACK                  = 47;
	public static final int TEXT_INFO                  = 48;
	public static final int TEXT_SEND                  = 49;
	public static final int TEXT_CANCEL                = 50;
	public static final int TEXT_ENTER_NUMBER          = 51;
	public static final int TEXT_CONGRATS              = 52;
	public static final int TEXT_SMS                   = 53;
	public static final int TEXT_ABOUT                 = 54;
	public static final int TEXT_ABOUT_DESC            = 55;
	public static final int TEXT_SMS_1                 = 56;
	public static final int TEXT_SMS_2                 = 57;
	public static final int TEXT_SMS_3                 = 58;
	public static final int TEXT_FASTEST               = 59;
	public static final int TEXT_MORE_SMS              = 60;
	public static final int TEXT_BY                    = 61;
	public static final int TEXT_PRESS_TO_PLAY         = 62;
	public static final int TEXT_PRESS_TO_CONTINUE     = 63;
	public static final int TEXT_PRESS_TO_PLAY_2       = 64;
	public static final int TEXT_PRESS_TO_CONTINUE_2   = 65;
	public static final int TEXT_BEST_1                = 66;
	public static final int TEXT_BEST_2                = 67;
	public static final int TEXT_BEST_3                = 68;
	public static final int TEXT_BEST_4                = 69;
	public static final int TEXT_TITLE                 = 70;
	public static final int TEXT_OPTION_INST_1         = 71;
	public static final int TEXT_OPTION_INST_TURBO     = 72;
	public static final int TEXT_OPTION_INST_GUM       = 73;
	public static final int TEXT_OPTION_INST_EGG       = 74;
	public static final int TEXT_OPTION_INST_2         = 75;
	public static final int TEXT_CHAR_NAME_0           = 76;
	public static final int TEXT_CHAR_NAME_1           = 77;
	public static final int TEXT_CHAR_NAME_2           = 78;
	public static final int TEXT_CHAR_NAME_3           = 79;
	public static final int TEXT_CHAR_NAME_4           = 80;
	public static final int TEXT_SELECT                = 81;
	
	/**
	 * SIN holds 320 entries so that SIN[angle + 64], with angle masked to 0–255 as Kart does,
	 * stays in range; the highest index used is 255 + 64 = 319.
	 */
	public static final int SIN[] = new int[320];
	/**
	 * ATAN2 is indexed by the octant code 0–7 that getAngle builds, and ATAN by the ratio index
	 * 0–512 it computes.
	 */
	public static final int ATAN2[] = new int[8];
	public static final short ATAN[] = new short[513];
	
	public static MIDlet mMidlet;
	public static Display mDisplay;
	public static Random mRand;
	public static ResourceFile mLevelResources;
	public static int mWidth;
	public static int mHeight;
	public static int mGameLevel;
	public static int mNumLaps;             // How many laps will be done in this level
	public static int mMode;                // The current mode (Grand Prix/Time Trial)
	public static int mFinishPosition;      // The player's position during the Grand Prix
	public static int mSMSReturnState;      // The GAMESTATE to return to after the SMS menu
	/**
	 * Four entries, the same number as the karts that Kart.frame scans in world.karts.
	 */
	public static int mCharacters[] = { 0, 1, 2, 2 };
	
	public static boolean mSound;
	public static boolean mVibration;
	public static int mUnlocked;
	
    public static String mPlayerName;
    /**
     * Parallel to mFastestTime, one name per best time; readStorage overwrites both arrays when a
     * saved record exists.
     */
    public static String[] mFastestName = { "Alice",    "Bruno",    "Clara",   "Dmitri", "Elsa" };
    /**
     * Times are milliseconds: 120000 shows as "2:00.00" through getTimeStr.
     */
    public static int[] mFastestTime = { 120000,       120000,     120000,     120000,      120000 };
	
    /**
     * Filled by the constructor from /lang.loc, where mTexts[i] is the text for mTextIds[i];
     * findString binary-searches mTextIds, so the ids in that file must be in ascending order.
     */
    private static short mTextCount = 0;
    private static short[] mTextIds;
    private static String[] mTexts;
	
    /**
     * Although this is an instance constructor, it only writes statics, so one construction
     * prepares the whole class for use.
     */
    public Globals(MIDlet aMidlet)
    {
		System.gc(); 

		int i = 0;

		// Fixed defaults; readStorage never changes these, unlike the option fields below.
		mHeight = 160;
		mWidth = 120;
		mMidlet = aMidlet;
		mDisplay = Display.getDisplay(aMidlet);
		mRand = new Random();
		mSound = true;
		mVibration = false;
		mUnlocked = 0;
		mFinishPosition = 0;
		mSMSReturnState = 0;
		mMode = 0;
		
    	mPlayerName = "Player";
    	
    	InputStream langStream;
    	
   		// Both resources share this one try, so an exception while reading /lang.loc also skips
   		// /tables.bin; the exception is dropped, and the tables keep whatever was read, with zero
   		// elsewhere.
   		try
		{
			// /lang.loc is a 16-bit little-endian entry count followed by that many pairs of a
			// 16-bit id and a zero-terminated string.
			if ((langStream = getClass().getResourceAsStream("/lang.loc")) != null)
   			{
   				mTextCount = readShort(langStream);
    			mTextIds = new short[mTextCount];
    			mTexts   = new String[mTextCount];
    			for (i = 0; i < mTextCount; ++i)
    			{
    				mTextIds[i] = readShort(langStream);
    				mTexts[i] = readString(langStream);
    			}
    			langStream.close();
    		}
    		else
    		{
    			// With no language resource, a count of 0 makes findString return null for every
    			// id.
    			mTextCount = 0;
    			mTextIds = null;
    			mTexts   = null;
    		}
    	
			// /tables.bin has no header: 320 32-bit SIN values, then 8 32-bit ATAN2 values, then
			// 513 16-bit ATAN values, all little-endian and read in that order.
			if ( ( langStream = getClass().getResourceAsStream("/tables.bin") ) != null )
			{
				i=0; while ( i < 320 ) { SIN[i] = readInt(langStream); i++; }
				i=0; while ( i < 8   ) { ATAN2[i] = readInt(langStream); i++; }
				i=0; while ( i < 513 ) { ATAN[i] = readShort(langStream); i++; }
		    	langStream.close();
			}
		}
		catch (Exception ex) { }
    
    	// Storage is read last so saved options and records override the defaults set above.
    	mLevelResources = new ResourceFile();
    	mGameLevel = 0;
    	mNumLaps = 1;
    	
    	Globals.readStorage(Globals.mStorageName);
    	
		System.gc(); 
    }
	
    /**
     * Low byte first; the cast to short makes values of 0x8000 and above negative, so bytes FF FF
     * give -1.
     */
    private short readShort(InputStream aInputStream) throws Exception 
    { 
    	return (short)((aInputStream.read() & 0xFF) | ((aInputStream.read() & 0xFF) << 8)); 
    }
    
    /**
     * Same low-byte-first order over four bytes, so bytes 10 27 00 00 give 0x2710 = 10000.
     */
    private int readInt(InputStream aInputStream) throws Exception 
    {
    	return (aInputStream.read() & 0xFF) | 
		((aInputStream.read() & 0xFF) << 8) | 
		((aInputStream.read() & 0xFF) << 16) | 
		((aInputStream.read() & 0xFF) << 24);
    }
	
    /**
     * Reads up to a zero byte, which is consumed but not kept, and maps each byte straight to one
     * char, so only single-byte text comes through; '|' in the data becomes a line break.
     */
    private static String readString(InputStream aInputStream) throws Exception
    {
    	String ret;
    	int c;
    	
    	ret = "";
    	for(c = aInputStream.read(); c != 0x00; c = aInputStream.read())
    		ret += (c == '|' ? '\n' : (char)c);

    	return ret;
    }
   
    /**
     * Binary search over the sorted ids. With ids {1, 3, 5}, id 4 goes mid 1 (3 < 4, min 2), then
     * mid 2 (5 > 4, max 2), and min == max returns null; id 5 stops at mid 2.
     */
    public static String findString(int aId)
    {
    	int min, mid, max;
    	
    	min = 0;
    	max = mTextCount;
    	mid = (min + max) >> 1;
    	
    	// The mid == mTextCount test stops the loop from indexing past the end once the range has
    	// narrowed to the top. With no texts loaded it also keeps the null mTextIds from being
    	// read.
    	while (mid == mTextCount || mTextIds[mid] != aId)
    	{
    		if (min == max)
    			return null;
    		else if (mTextIds[mid] > aId)
    			max = mid;
    		else if (mTextIds[mid] < aId)
    			min = mid + 1;
    			
    		mid = (min + max) >> 1;
    	}
    	
    	return mTexts[mid];
    }

    /**
     * Reads only record 1, laid out as sound flag, vibration flag, mUnlocked byte, player-name
     * length n and n name bytes. Five entries follow, each a 4-byte low-byte-first time, a 1-byte
     * name length and the name bytes. Any record-store error returns false after closing the store
     * where it was opened.
     */
    public static boolean readStorage(String aStorageName)
    {
        RecordStore storage;
        try
        {
            storage = RecordStore.openRecordStore(aStorageName,true);
        }
        catch (Exception e)
        {
            //No storage, ignore
            return false;
        }

        int num;

        try
        {
            num = storage.getNumRecords();
        }
        catch (Exception e)
        {
            // Just don't read anything
            try { storage.closeRecordStore(); } catch(Exception x) { }
            return false;
        }

        int length;
        // An empty store leaves every field at its default and still returns true once closed.
        if(num != 0)
        {
            try
            {
                length = storage.getRecordSize(1);
            }
            catch (Exception e)
            {
                try { storage.closeRecordStore(); } catch(Exception x) { }
                return false;
            }

            byte[] data = new byte[length];

            try
            {
                // A short read counts as failure before any field is touched, so settings only
                // change from a complete record.
                if(storage.getRecord(1, data, 0) != length) { storage.closeRecordStore(); return false; }
            }
            catch (Exception e)
            {
                try { storage.closeRecordStore(); } catch(Exception x) { }
                return false;
            }

            mSound = data[0] != 0;
            mVibration = data[1] != 0;
            mUnlocked = data[2];
            
            // Lengths are single signed bytes, so each name is expected to be under 128 bytes; the
            // player name starts right after its length, at offset 4.
            mPlayerName = new String(data, 4, data[3]);
            
            // Skips the four header bytes and the name. With "Player" (6 bytes), the first time
            // sits at offsets 10–13, its name length at 14 and its name from 15.
            int position = 3 + (data[3] + 1);
            int i = 0;
            while(i < 5)
            {
                // Each time is rebuilt low byte first, like readInt. Its name-length byte follows,
                // and position then moves past that byte and the name to the next entry.
                mFastestTime[i] = (data[position] & 0xFF) | ((data[position+1] & 0xFF) << 8) |
                ((data[position+2] & 0xFF) << 16) | ((data[position+3] & 0xFF) << 24);
                position += 4;
                mFastestName[i] = new String(data, position + 1, data[position]);
                position += data[position] + 1;
                ++i;
            }
        }
        
        try { storage.closeRecordStore(); return true; } catch(Exception e) { return false; }
    }

    /**
     * Writes the layout readStorage reads, creating the store if needed. With the default name and
     * records, the length is 4 + 6 + 5 × 5 + 25 = 60 bytes.
     */
    public static boolean writeStorage(String aStorageName)
    {
        RecordStore storage;
        try
        {
            storage = RecordStore.openRecordStore(aStorageName,true);
        }
        catch (Exception e)
        {
            // Nothing to write
            return false;
        }

        int length = 4;
        byte[] playerName = mPlayerName.getBytes();
        byte[] name1 = mFastestName[0].getBytes();
        byte[] name2 = mFastestName[1].getBytes();
        byte[] name3 = mFastestName[2].getBytes();
        byte[] name4 = mFastestName[3].getBytes();
        byte[] name5 = mFastestName[4].getBytes();
        // Four header bytes plus the player name, then 5 fixed bytes (time and length byte) plus
        // the name bytes for each of the five records.
        length += playerName.length + 		
                  4 + 1 + name1.length + 
                  4 + 1 + name2.length + 
                  4 + 1 + name3.length + 
                  4 + 1 + name4.length + 
                  4 + 1 + name5.length ;
        // Just write a single record
        byte[] data = new byte[length];

        int i = 0;

        data[i++] = mSound ? (byte)1 : (byte)0;
        data[i++] = mVibration ? (byte)1 : (byte)0;
        data[i++] = (byte)mUnlocked;
        // Cast to one byte, so as in readStorage each name must stay under 128 bytes to read back
        // correctly.
        data[i++] = (byte)playerName.length;
        
        // Port the player's name to the array
        int j = 0;                        
        while(j < playerName.length) 
        { 
            data[i+j] = playerName[j]; 
            ++j;
        }
        
        i += playerName.length;
        // Low byte first, the order readStorage reassembles.
        data[i++] = (byte)(mFastestTime[0] & 255); 	 //LSB
        data[i++] = (byte)((mFastestTime[0]>>8) & 255);
        data[i++] = (byte)((mFastestTime[0]>>16) & 255);
        data[i++] = (byte)((mFastestTime[0]>>24) & 255); //MSB
        data[i++] = (byte)name1.length;
        j = 0;                        			
        while(j < name1.length) 
        { 
            data[i+j] = name1[j]; ++j;
        }

        i += name1.length;
        data[i++] = (byte)(mFastestTime[1] & 255);   	 //LSB
        data[i++] = (byte)((mFastestTime[1]>>8) & 255);
        data[i++] = (byte)((mFastestTime[1]>>16) & 255);
        data[i++] = (byte)((mFastestTime[1]>>24) & 255); //MSB
        data[i++] = (byte)name2.length;
        j = 0;                        
        while(j < name2.length) 
        { 
            data[i+j] = name2[j]; ++j;
        }
       
        i += name2.length;
        data[i++] = (byte)(mFastestTime[2] & 255); 	 	 //LSB
        data[i++] = (byte)((mFastestTime[2]>>8) & 255);
        data[i++] = (byte)((mFastestTime[2]>>16) & 255);
        data[i++] = (byte)((mFastestTime[2]>>24) & 255); //MSB
        data[i++] = (byte)name3.length;
        j = 0;                        
        while(j < name3.length) 
        { 
            data[i+j] = name3[j]; ++j;
        }
        
        i += name3.length;
        data[i++] = (byte)(mFastestTime[3] & 255); 		 //LSB
        data[i++] = (byte)((mFastestTime[3]>>8) & 255);
        data[i++] = (byte)((mFastestTime[3]>>16) & 255);
        data[i++] = (byte)((mFastestTime[3]>>24) & 255); //MSB
        data[i++] = (byte)name4.length;
        j = 0;                        
        while(j < name4.length) 
        { 
            data[i+j] = name4[j]; ++j;
        }
       
        i += name4.length;
        data[i++] = (byte)(mFastestTime[4] & 255);       //LSB
        data[i++] = (byte)((mFastestTime[4]>>8) & 255);
        data[i++] = (byte)((mFastestTime[4]>>16) & 255);
        data[i++] = (byte)((mFastestTime[4]>>24) & 255); //MSB
        data[i++] = (byte)name5.length;
        j = 0;                        
        while(j < name5.length) 
        { 
            data[i+j] = name5[j]; ++j;
        }
        // replace the record!
        
        int numRecords;
        
        try { numRecords = storage.getNumRecords(); } catch(Exception e) { try { storage.closeRecordStore(); } catch(Exception x) { } return false; }

        // Record 1 is overwritten when it exists; in an empty store addRecord creates it as record
        // 1, the only id readStorage reads.
        if(numRecords == 1)
        {
            try { storage.setRecord(1, data, 0, length); } catch(Exception e) { try { storage.closeRecordStore(); } catch(Exception x) { } return false; }
        }
        else
            try { storage.addRecord(data, 0, data.length); } catch(Exception e) { try { storage.closeRecordStore(); } catch(Exception x) { } return false; }
        // Closing is part of success: a failure here returns false even though the record was
        // already stored.
        try { storage.closeRecordStore(); return true; } catch(Exception e) { return false; }
    }

    /*
    ** getAngle
    **
    ** Calculates an angle from 0-255, given two x,y coordinates.
    */
    public static int getAngle(int x1, int y1, int x2, int y2)
    {
        int     dx, dy;
        int     angle;
        int     temp;
        int     ans;

        // Get the differences
        dx = x2 - x1;
        dy = y2 - y1;
        
        // If both zero, the only good answer is 0
        if((dx == 0) && (dy == 0))
        {
            // Returning here also keeps the division by dx below from ever seeing zero.
            return 0;
        }

        // Initially set the angle to zero
        angle = 0;

        // Sort the quadrants
        if(dx < 0)
        {
            // Bit 2 of the octant code marks a negative dx, bit 1 a negative dy, and bit 0 (set at
            // the swap below) that |dy| was larger, giving codes 0–7 into ATAN2.
            angle += 4;
            dx = -dx;
        }
        if(dy<0)
        {
            angle += 2;
            dy = -dy;
        }
        if(dy>dx)
        {
            // Swapping keeps dy ≤ dx, so (dy << 9) / dx stays within 0–512, the size of ATAN. If
            // dx was 0 here, dy must be positive, so the swap also leaves a non-zero divisor.
            ++angle;
            temp = dx;
            dx = dy;
            dy = temp;
        }

        // Use a table for the ratio
        ans = ATAN[((dy<<9)/dx)] + ATAN2[angle];

        // For dx = 10 and dy = 5 the ATAN index is 2560 / 10 = 256, added to ATAN2[0]; a negative
        // sum is made positive before scaling.
        if(ans<0)
            ans = -ans;

        // Round to one byte
        ans += 0x4000;
        // Since 0x4000 is a multiple of 256, adding it and shifting by 8 adds exactly 64 to the
        // high byte; the mask then wraps the result into 0–255.
        ans >>= 8;
        ans &= 255;

        return ans;
    }

    /**
     * aTime is in milliseconds. Seconds and hundredths take two digits and minutes wrap at 99:
     * 83456 gives "1:23.45", 61005 gives "1:01.00".
     */
    public static String getTimeStr(int aTime)
    {
       	// Each field is cut, not rounded, so 83459 also gives "1:23.45". Adding 100 and dropping
       	// the first digit pads a value such as 5 to "05"; minutes are not padded.
       	return ((aTime / 60000) % 99) + ":" + String.valueOf(100 + (aTime / 1000) % 60).substring(1)
       		+ "." + String.valueOf(100 + (aTime / 10) % 100).substring(1);
    }
}
