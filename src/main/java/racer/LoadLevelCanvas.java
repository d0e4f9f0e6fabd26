package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// used by game to load levels
public class LoadLevelCanvas extends BaseCanvas {
	/**
	 * Counts every entry poll() loads, byte and short entries alike, so it can pass mFileCount,
	 * which holds only the byte-entry count.
	 */
	private int mLoadedCount;
	private int mFileCount;
	
	private boolean mReady;
	private volatile boolean mWaiting;
	private boolean mLoading;

	public LoadLevelCanvas() {
		mLoadedCount = -1;
		mFileCount = -1;
	}
	
	/**
	 * Ignored until the new world exists, so an early key press cannot skip the wait below.
	 */
	protected void keyPressed(final int keyCode) {
		if(mReady) {
			mWaiting = false;
		}
	}
	
	public void paint(Graphics g) {
		if(mLoading) {
			verboseLoadingMessage(g, mLoadedCount, mFileCount, mReady);
		}
	}
	
	// INTERFACE BASECANVAS
	public void init() {
		mLoadedCount = -1;
		mFileCount = -1;
	}
	
	public void dispose() {
	}
	
	public int run() {
		mFileCount = 0;
		
		mReady = false;
		mLoading = true;
		
		repaint();
		mFileCount = Globals.mLevelResources.open(Globals.mLevelFileNames[Globals.mGameLevel]);
		// 0 means the read failed (open disposes and resets the count) or the file has no byte
		// entries; either way the load stops here.
		if(mFileCount == 0) {
			return Globals.GAMESTATE_EXIT;
		}
		mLoadedCount = 0;
		repaint();
		
		// Load All the Data !
		while(Globals.mLevelResources.poll() > 0) {
			mLoadedCount++;
			repaint();
			serviceRepaints();
		}
		
		Globals.writeStorage(Globals.mStorageName);
		Globals.mWidth = getWidth();
		Globals.mHeight = 160;
		
		// Render the world. First we should deallocate the old one
	    Globals.GameWorld = null;
	    System.gc();	// Gotta hope

		// Now allocate the new one
	    Globals.GameWorld = new World();
	    
	    mReady = true;
	    mWaiting = true;
	    
	    // wait until a key is pressed
	    while(mWaiting) {
	    	repaint();
	    	serviceRepaints();
	    }

	    try {
	    	Thread.sleep(100);
	    }
	    catch(Exception e) {
	    }
	    
	    mLoading = false;
	    System.gc();	// Gotta hope
	    return Globals.GAMESTATE_GAME;
	}
	
	public void stop() {
	}
}
