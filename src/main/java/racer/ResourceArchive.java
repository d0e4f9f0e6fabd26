/*
 * Reads a packed resource that holds named images and named tables of shorts, then serves them by
 * index or by name. The header has little-endian counts, then a byte length and a zero-terminated
 * name for each image and then for each table. The payloads follow in that same order. open reads
 * just the header, and readNext then pulls one payload per call, so loading can be spread over
 * frames. loadAll does everything in one call instead. The getters and loadImage/loadImages decode
 * from the arrays those paths fill, and release empties them.
 */
package racer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
    	/**
    	 * Parallel arrays indexed by entry number. Images have a name, a byte length and raw
    	 * bytes; tables have a name, a byte length and short data.
    	 */
    	private byte[][] imageBytes = null;
    	private int imageCount = 0;
    	private String[] imageNames = null ;
    	private int[] imageLengths = null ;
    	private short[][] tableData  = null;
    	private int tableCount = 0 ;
    	private String[] tableNames = null;
    	private int[] tableLengths = null;
    	private InputStream stream = null;
    	/**
    	 * -1 means no incremental load is in progress. Otherwise it is the next entry readNext
    	 * will read, counting images first and then tables.
    	 */
    	private int loadIndex = -1;

    	/**
    	 * Empties every entry and closes any open stream. open calls it first, and the failure
    	 * paths call it so that partly read data is not kept.
    	 */
    	public void release()
    	{
    	    if (imageBytes != null)
    	    {
    		for (int i = 0; i < imageCount; i++)
    		{
    		    imageBytes[i] = null;
    		}
    	    }

    	    imageCount = 0;
    	    imageBytes = null;
    	    imageLengths = null;
    	    imageNames = null;
    	    tableData  = null;
    	    tableCount = 0 ;
    	    tableLengths = null;
    	    tableNames = null;
    	    
    	    if (stream != null)
    	    {
    		try
    		{
    		    stream.close();
    		}
    		catch(Exception e) { }
    	        stream = null;
        	loadIndex = -1;
    	    }

    	    System.gc();
    	}

        /**
         * Reads the header and allocates every payload buffer up front. Returns the image count,
         * or 0 if the header fails, for example when getResourceAsStream returns null for a
         * missing resource and the first read throws.
         */
        public int open(String resourceName)
        {
    	release();
    	System.gc();
    	try
    	{
    	    stream = this.getClass().getResourceAsStream(resourceName);
    	    imageCount = readShort(stream);
    	    tableCount = readShort(stream);
    	    imageNames = new String[imageCount];
    	    imageLengths = new int[imageCount];
    	    imageBytes = new byte[imageCount][];

    	    // Allocate the table arrays
    	    tableNames = new String[tableCount] ;
    	    tableLengths = new int[tableCount] ;
    	    tableData  = new short[tableCount][] ;

    	    System.gc();

    	    for (int i = 0; i < imageCount; i++)
    	    {
    		// Read the image lengths and names
    		imageLengths[i] = readInt(stream);
    		imageNames[i] = readString(stream);
    		imageBytes[i] = new byte[imageLengths[i]];
    	    }

        	    // Then read the table data lengths and names
    	    for (int i = 0; i < tableCount; i++)
    	    {
    		tableLengths[i] = readInt(stream);
    		tableNames[i] = readString(stream);
    		// Table lengths are given in bytes, so a 10-byte table gets 5 shorts.
    		tableData[i] = new short[tableLengths[i] >> 1];
    	    }

    	    loadIndex = 0;
    	    System.gc();
    	}
    	catch(Exception e)
    	{
    	    release();
    	}

    	return imageCount;
        }

        /**
         * Returns 1 after reading an entry and 0 once all entries are read, which also closes the
         * stream. It returns -1 when nothing is open, and -2 after a read error, which also
         * releases everything.
         */
        public int readNext()
        {
    	if (loadIndex == -1)
    	{
    	    return -1;
            }

    	if (loadIndex == (imageCount + tableCount))
    	{
            // Done
    	    try { stream.close(); } catch(Exception e) { };
    	    stream = null;
    	    loadIndex = -1;
    	    return 0;
            }

    	try
    	{
    	    if (loadIndex >= imageCount)
    	    {
    		int index = loadIndex - imageCount;
    		for (int i = 0; i < (tableLengths[index] >> 1); i++) tableData[index][i] = readShort(stream);
    	    }
     	    else
     	    {
     		// readFully either fills the whole length from the header or throws, so a truncated
     		// resource ends in -2.
     		new DataInputStream(stream).readFully(imageBytes[loadIndex], 0, imageLengths[loadIndex]);
    	    }
     	    
    	    loadIndex++;
    	    return 1;
    	}
    	catch(Exception e)
    	{
    	    release();
    	}
    	return -2;
        }
        
        /**
         * Same header parsing as open, but on a local stream, and all payloads are read in one
         * loop. It returns no status.
         */
        public void loadAll(String resourceName)
        {
    	System.gc();
    	try
    	{
    	    InputStream in = this.getClass().getResourceAsStream(resourceName);
    	    imageCount = readShort(in);
    	    tableCount = readShort(in);
    	    imageNames = new String[imageCount];
    	    imageLengths = new int[imageCount];
    	    imageBytes = new byte[imageCount][];

    	    // Allocate the table arrays
    	    tableNames = new String[tableCount] ;
    	    tableLengths = new int[tableCount] ;
    	    tableData  = new short[tableCount][] ;

    	    System.gc();

    	    for (int i = 0; i < imageCount; i++)
    	    {
    		// Read the image lengths and names
    		imageLengths[i] = readInt(in);
    		imageNames[i] = readString(in);
    		imageBytes[i] = new byte[imageLengths[i]];
    	    }

    	    // Then read the table data lengths and names
    	    for (int i = 0; i < tableCount; i++)
    	    {
    		tableLengths[i] = readInt(in);
    		tableNames[i] = readString(in);
    		tableData[i] = new short[tableLengths[i] >> 1];
    	    }

    	    for (int i = 0; i < imageCount + tableCount; i++)
    	    {
    		try
    		{
    		    if (i >= imageCount)
    		    {
    			int index = i - imageCount;
    			for (int j = 0; j < (tableLengths[index] >> 1); j++) tableData[index][j] = readShort(in);
    		    }
    		    else
    		    {
    			new DataInputStream(in).readFully(imageBytes[i], 0, imageLengths[i]);
    		    }
    		}
    		catch(Exception e)
    		{
    		    release();
    		}
    	    }
    	    in.close();

    	    System.gc();
    	}
    	catch(Exception e)
    	{
    	    System.gc();
    	}

    	return;
        }

        public int getImageCount() {return imageCount;}

        public int indexOfImage(String name)
        {
    	// Linear search that returns the first matching name. A miss is logged to the console and
    	// returns -1, which the ByName getters turn into 0 or null.
    	for (int i = 0; i < imageCount; i++) if (name.equals(imageNames[i])) return i;
    	System.out.println("Could not find " + name);
    	return -1;
        }

        public int indexOfTable(String name)
        {
    	for (int i = 0; i < tableCount; i++) if (name.equals(tableNames[i])) return i;
    	System.out.println("Could not find " + name);
    	return -1;
        }

        public int getImageLengthByName(String name)
        {
       	int index;
       	if ((index = indexOfImage(name)) == -1) return 0;
       	return getImageLength(index);
        }

        public byte[] getImageBytesByName(String name)
        {
       	int index;
       	if ((index = indexOfImage(name)) == -1) return null;
       	return getImageBytes(index);
        }

        public short[] getTableByName(String name)
        {
       	int index;
       	if ((index = indexOfTable(name)) == -1) return null;
       	return getTable(index);
        }

        public String getImageName(int i) { return imageNames[i]; }
        public int getImageLength(int i) { return imageLengths[i]; }
        public byte[] getImageBytes(int i)
        {
        	if (imageBytes[i]==null){System.out.println("WARNING null");}
        	return imageBytes[i]; 
        }
        public short[] getTable(int i) { return tableData[i]; }

        public Image loadImage(String name)
        {
       	// debugText is set before the lookup, so it still reads "null!" when the name is missing.
       	RaceScreen.debugText = "null!";
	int index;
       	if ((index = indexOfImage(name)) == -1) return null;
       	return loadImage(index);
       }

        public Image loadImage(int index)
        {
       	// Records the index and length in RaceScreen.debugText before decoding the stored bytes.
       	RaceScreen.debugText="Index:"+index+" "+imageLengths[index];
       	Image img = Image.createImage(imageBytes[index], 0, imageLengths[index]);
       	if (img==null)	RaceScreen.debugText+=" null";
       	else RaceScreen.debugText+=" good";
       	return img;
       }

        public Image[] loadImages(String name)
        {
       	int index;
       	if ((index = indexOfImage(name)) == -1) return null;
       	return loadImages(index);
       	
       }

        /**
         * Splits an entry that packs several images. It holds a count at offset 0, then for image
         * i a start offset at 4 + 8i and a byte length at 8 + 8i, so image 1 uses the ints at 12
         * and 16. The local count shadows the imageCount field.
         */
        public Image[] loadImages(int index)
        {
    	       byte[] data = imageBytes[index];
    	       int imageCount = readIntAt(data, 0);
    	       Image[] images = new Image[imageCount];
    	       for (int i = 0; i < imageCount; i++) {
    	           images[i] = Image.createImage(data,
    	               readIntAt(data, 4 + (i << 3)), readIntAt(data, 8 + (i << 3)));
    	       }
        	return images;
        }

        private int readInt(InputStream in) throws Exception
        {
        	// Four bytes, least significant first: 0x10 0x02 0x00 0x00 gives 528.
        	return (in.read() & 0xFF) | ((in.read() & 0xFF) << 8) | ((in.read() & 0xFF) << 16) | ((in.read() & 0xFF) << 24);
        }

        private short readShort(InputStream in) throws Exception
        {
        	// Two bytes, low byte first, narrowed to short, so values above 32767 come out
        	// negative.
        	return (short)((in.read() & 0xFF) | ((in.read() & 0xFF) << 8));
        }

        private int readIntAt(byte[] data, int offset)
        {
        	return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
        }

        private static String readString(InputStream in) throws Exception
        {
        	String s = "";
        	// Collects bytes up to a zero terminator, and each byte becomes one char.
        	for (int c = in.read(); c != 0; c = in.read()) s += (char)c;
        	return s;
        }

}
