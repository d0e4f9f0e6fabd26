package racer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// To handle loading of all data within the game
public class ResourceFile {
	private byte[][] fileData;
	private int fileCount;
	private String[] fileNames;
	private int[] fileLengths;
	private short[][] shortData;
	private int shortFileCount;
	private String[] shortFileNames;
	private int[] shortFileLengths;
	private InputStream stream;
	private int loadIndex;

	// CONSTRUCTORS
	public ResourceFile() {
		fileData = null;
		fileCount = 0;
		fileNames = null;
		fileLengths = null;
		shortData = null;
		shortFileCount = 0;
		shortFileLengths = null;
		shortFileNames = null;
		stream = null;
		loadIndex = -1;
	}

	// PRIVATE FUNCTIONS
	private int readInt(final InputStream stream) throws Exception {
		// Little-endian: bytes 10 00 00 00 give 16. At end of stream read() returns -1, which
		// becomes 0xFF here.
		return((stream.read() & 0xFF)
				| ((stream.read() & 0xFF) << 8)
				| ((stream.read() & 0xFF) << 16)
				| ((stream.read() & 0xFF) << 24));
	}
	
	/**
	 * Little-endian: bytes 02 01 give 0x0102 = 258. Values above 0x7FFF come back negative.
	 */
	private short readShort(final InputStream stream) throws Exception {
		return((short)((stream.read() & 0xFF)
				| ((stream.read() & 0xFF) << 8)));
	}
	
	private int readIntAt(final byte[] data, int offset) {
		return(((int)data[offset++] & 0xFF)
				| (((int)data[offset++] & 0xFF) << 8)
				| (((int)data[offset++] & 0xFF) << 16)
				| (((int)data[offset++] & 0xFF) << 24));
	}

	// the char is defined within java as unicode 2 bytes
	// each byte read is taken as one char, up to a terminating zero byte
	private static String readString(final InputStream stream) throws Exception {	
		String str = "";
		int c = stream.read();
		while(c != 0) {
			str = str + (char)c;
			c = stream.read();
		}
		return str;
	}
	
	// PUBLIC FUNCTIONS
	public void dispose() {
		// Remove all file contents
		if(fileData != null) {
			for(int i = 0; i < fileCount; i++) {
				fileData[i] = null;
			}
		}
		fileCount = 0;
		fileData = null;
		fileLengths = null;
		fileNames = null;
		
		shortData = null;
		shortFileCount = 0;
		shortFileLengths = null;
		shortFileNames = null;

		if(stream != null) {
			try {
				stream.close();
			}
			catch(Exception e) {
			}
			stream = null;
			loadIndex = -1;
		}
		System.gc();
	}
	
	/**
	 * Layout: a short byte-entry count, a short short-entry count, then per entry an int length
	 * and a zero-terminated name, byte entries first. The entry data follows in the same order.
	 * Returns the byte-entry count, which is 0 after any failure because dispose() resets it.
	 */
	public int open(final String fileName) {
		dispose();
		System.gc();
		try {
			stream = getClass().getResourceAsStream(fileName);

			// Read noof files
			fileCount = readShort(stream);
			shortFileCount = readShort(stream);
			 
			// A negative count throws here, and the catch below disposes everything.
			fileNames = new String[fileCount];
			fileLengths = new int[fileCount];
			fileData = new byte[fileCount][];
			
			shortFileNames = new String[shortFileCount];
			shortFileLengths = new int[shortFileCount];
			shortData = new short[shortFileCount][];
			
			System.gc();
			
			// Read data info
			for(int i = 0; i < fileCount; i++) {
				fileLengths[i] = readInt(stream);
				fileNames[i] = readString(stream);
				fileData[i] = new byte[fileLengths[i]];
			}
			for(int i = 0; i < shortFileCount; i++) {
				shortFileLengths[i] = readInt(stream);
				shortFileNames[i] = readString(stream);
				// Sized in shorts, two bytes each, as the loop below reads them 
				shortData[i] = new short[shortFileLengths[i] >> 1];
			}

			// From here on, poll() reads one entry per call.
			loadIndex = 0;
			
			System.gc();
		}
		catch(Exception e) {
			// Doesn't matter - it's taken care of
			dispose();
		}
		
		return fileCount;
	}

	// Loads one file every time it's called - if there are more files left to load
	public int poll() {
		if(loadIndex == -1) {
			return -1;
		}
		if(loadIndex == fileCount + shortFileCount) {
			try {
				stream.close();
			}
			catch(Exception e) {
			}
			stream = null;
			loadIndex = -1;

			return 0;
		}
		try {
			if(loadIndex >= fileCount) {
				// loading shorts instead of bytes
				int i = loadIndex - fileCount;
				for(int j=0; j < shortFileLengths[i] >> 1; j++) {
					shortData[i][j] = readShort(stream);
				}
			}
			else {
				// loading bytes
				new DataInputStream(stream).readFully(fileData[loadIndex], 0, fileLengths[loadIndex]);
			}
			loadIndex++;
		}
		catch(Exception e) {
			dispose();
			return -2;
		}
		return 1;
	}
	
	// an alternative to polling where load in one big chunk
	public void read(final String fileName) {
		System.gc();
		try {
			InputStream stream = getClass().getResourceAsStream(fileName);		

			// Read noof files
			fileCount = readShort(stream);
			shortFileCount = readShort(stream);
			 
			fileNames = new String[fileCount];
			fileLengths = new int[fileCount];
			fileData = new byte[fileCount][];
			
			shortFileNames = new String[shortFileCount];
			shortFileLengths = new int[shortFileCount];
			shortData = new short[shortFileCount][];
			
			System.gc();
			
			// Read data info
			for(int i = 0; i < fileCount; i++) {
				fileLengths[i] = readInt(stream);
				fileNames[i] = readString(stream);
				fileData[i] = new byte[fileLengths[i]];
			}
			for(int i = 0; i < shortFileCount; i++) {
				shortFileLengths[i] = readInt(stream);
				shortFileNames[i] = readString(stream);
				// Sized in shorts, two bytes each, as the loop below reads them
				shortData[i] = new short[shortFileLengths[i] >> 1];
			}
			
			// Load the data itself
			for(int i = 0; i < fileCount + shortFileCount; i++) {
				try {
					if(i >= fileCount) {
						// loading shorts instead of bytes
						int Index = i - fileCount;
						for(int j=0; j < shortFileLengths[Index] >> 1; j++) {
							shortData[Index][j] = readShort(stream);
						}
					}
					else {
						// loading bytes
						new DataInputStream(stream).readFully(fileData[i], 0, fileLengths[i]);
					}
				}
				catch(Exception e) {
					dispose();
					// Nothing to do really !!
				}
			}
			stream.close();
			
			System.gc();
		}
		catch(Exception e) {
			System.gc();
		}
	}

	// Functions getting files or file info
	public int getFileCount() {
		return fileCount;
	}
	
	/**
	 * Looks only among byte entries. A missing name prints a message and gives -1, which the
	 * name-based getters turn into 0 or null.
	 */
	public int getFileIndex(final String name) {
		for(int i = 0; i < fileCount; i++) {
			if(name.equals(fileNames[i])) {
				return i;
			}
		}
		System.out.println("Could not find "+name);
		return -1;
	}
	
	public int getShortFileIndex(final String name) {
		for(int i = 0; i < shortFileCount; i++) {
			if(name.equals(shortFileNames[i])) {
				return i;
			}
		}
		System.out.println("Could not find "+name);
		return -1;
	}
	
	public int getFileLength(String name) {
		int i = getFileIndex(name);
		if(i == -1) {
			return 0;
		}
		return getFileLength(i);
	}
	
	public byte[] getFileData(String name) {
		int i = getFileIndex(name);
		if(i == -1) {
			return null;
		}
		return getFileData(i);
	}
	
	public short[] getShortFileData(String name) {
		int i = getShortFileIndex(name);
		if(i == -1) {
			return null;
		}
		return getShortFileData(i);		
	}
	
	public String getFileName(int index) {
		return fileNames[index];
	}
	
	public int getFileLength(int index) {
		return fileLengths[index];
	}
	
	public byte[] getFileData(int index) {
		if(fileData[index] == null) {
			System.out.println("WARNING null");
		}
	    return fileData[index];
	}
	
	public short[] getShortFileData(int index) {
	    return shortData[index];
	}
	
	public Image getImage(String name) {
		// World.debugText keeps "null!" when the name is not found; otherwise getImage(int)
		// overwrites it.
		World.debugText = "null!";
		int i = getFileIndex(name);
		if(i == -1) {
			return null;
		}
		return getImage(i);
	}
	
	public Image getImage(int index) {
		Image img;
		
		World.debugText = "Index:"+index+" "+fileLengths[index];

		img = Image.createImage(fileData[index], 0, fileLengths[index]);
			
		if(img == null) {
			World.debugText += " null";
		}
		else {
			World.debugText += " good";
		}
		
		return img;
	}
	
	// Load images from a single image file
	public Image[] getImageArray(String name) {
		int i = getFileIndex(name);
		if(i == -1) {
			return null;
		}
		return getImageArray(i);
	}
	
	// Data starts with the image count, followed by an offset and length per image
	public Image[] getImageArray(int index) {
		Image[] img = null;
		byte[] data = null;
		int n = 0;
		
		data = fileData[index];
		
		n = readIntAt(data, 0);
		
		img = new Image[n];
	
		for(int i=0;i<n;i++) {
			img[i] = Image.createImage(data, readIntAt(data, 4 + (i << 3)), readIntAt(data, 8 + (i << 3)));
		}

		return img;
	}
}
