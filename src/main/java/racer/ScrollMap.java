/*
 * Scrolls a tile map that wraps every 64 tiles on both axes, keeping a 14 by 11 tile back buffer
 * as a ring in which map tile (tx, ty) occupies slot (tx % 14, ty % 11). fillBuffer draws the
 * whole ring for a position. setScroll then redraws only the up to three columns and rows newly
 * exposed, so moves of more than three tiles per axis need fillBuffer. paint stitches copies of
 * the ring so it reads as one continuous view.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScrollMap extends GraphicObject {
    static final int TILES_X = 14;
    static final int TILES_Y = 11;
    static final int BUF_W = 112; // TILES_X * 8
    static final int BUF_H = 88; // TILES_Y * 8
    /**
     * Visible area in pixels; paint clips to it, so the buffer holds at least one spare tile
     * beyond the view on each axis.
     */
    static final int SCREEN_W = 101; // TILES_X * 8 - 11
    static final int SCREEN_H = 80; // TILES_Y * 8 - 8
    Image backBuffer;
    Image tiles;
    /**
     * One byte per map cell, giving the tile's position in the tile sheet.
     */
    byte[] mapData;
    int mapStride;
    int tileCount;
    int scrollX = 0;
    int scrollY = 0;
    
    public ScrollMap(Image tiles, byte[] mapData, int mapStride, int tileCount) {
	this.mapStride = mapStride;
	this.tileCount = tileCount;
	this.backBuffer = Image.createImage(BUF_W, BUF_H);
	this.tiles = tiles;
	this.mapData = mapData;
    }
    
    /**
     * Draws 14 tiles of one map row from column startTile rightward, wrapping the column at 64 and
     * the buffer x at 112; mapRow is an offset the caller has already scaled; negative slots from
     * negative scroll values are first brought into range.
     */
    public void drawRow(int startTile, int mapRow, int screenX, int screenY, Graphics gc) {
	int i;
	
	while (screenX < 0) screenX += BUF_W;
	
	while (screenY < 0) screenY += BUF_H;
	
	for (i = 0; i < TILES_X; ++i) {
	    gc.setClip(screenX, screenY, 8, 8);
	    
	    byte tableIndex = mapData[startTile + mapRow];
	    // The sheet is eight tiles wide: the low three bits pick the column and the rest, a
	    // multiple of 8, gives the pixel row, so index 11 draws from sheet pixel (24, 8); the clip
	    // limits the draw to one 8 by 8 cell.
	    gc.drawImage(tiles, screenX - ((tableIndex & 0x7) << 3), screenY - (tableIndex & 0xf8), gc.TOP | gc.LEFT);
	    
	    if ((screenX += 8) == BUF_W) {
		screenX = 0;
	    }
	    
	    startTile = (startTile + 1) & 0x3f;
	}
    }
    
    public void drawColumn(int startTile, int mapRow, int screenX, int screenY, Graphics gc) {
	int i;
	
	while (screenX < 0) screenX += BUF_W;
	
	while (screenY < 0) screenY += BUF_H;
	
	for (i = 0; i < TILES_Y; ++i) {
	    gc.setClip(screenX, screenY, 8, 8);
	    
	    // Here mapRow is a row number, turned into an offset by shifting by 6, that is 64 cells
	    // per row.
	    byte tableIndex = mapData[startTile + (mapRow << 6)];
	    gc.drawImage(tiles, screenX - ((tableIndex & 0x7) << 3), screenY - (tableIndex & 0xf8), gc.TOP | gc.LEFT);
	    
	    if ((screenY += 8) == BUF_H) {
		screenY = 0;
	    }
	    
	    mapRow = (mapRow + 1) & 0x3f;
	}
    }
    
    public void setScroll(int newX, int newY) {
	try {
	    
	    // Only whole-tile changes need redrawing; sub-tile motion is handled by the pixel offset
	    // in paint.
	    int dx = (newX >> 3) - (scrollX >> 3); // Number of tiles we have moved
	    int dy = (newY >> 3) - (scrollY >> 3);
	    
	    scrollX = newX; // Store these for future calls if we need them
	    scrollY = newY;
	    
	    if (dx == 0 && dy == 0) return; // We didn't move, so nothing has changed
	    
	    Graphics bgc = backBuffer.getGraphics();
	    
	    if (dx < 0) {
		// Moved left
		int bottomTile = (scrollY >> 3) & 0x3f;
		int startTile = (scrollX >> 3) & 0x3f;
		int screenX = ((scrollX >> 3) % TILES_X) << 3;
		int screenY = ((scrollY >> 3) % TILES_Y) << 3;
		drawColumn(startTile, bottomTile, screenX, screenY, bgc);
		
		if (dx < -1) {
		    screenX = (((scrollX >> 3) + 1) % TILES_X) << 3;
		    drawColumn(((scrollX >> 3) + 1) & 0x3f, bottomTile, screenX, screenY, bgc);
		}
		
		if (dx < -2) {
		    screenX = (((scrollX >> 3) + 2) % TILES_X) << 3;
		    drawColumn(((scrollX >> 3) + 2) & 0x3f, bottomTile, screenX, screenY, bgc);
		}
	    } else if (dx > 0) {
		// Moved right
		
		int bottomTile = (scrollY >> 3) & 0x3f;
		// Moving right exposes the rightmost column, 13 tiles past the left edge; extra columns
		// are the ones to its left.
		int startTile = ((scrollX >> 3) + TILES_X - 1) & 0x3f;
		int screenX = (((scrollX >> 3) + TILES_X - 1) % TILES_X) << 3;
		int screenY = ((scrollY >> 3) % TILES_Y) << 3;
		drawColumn(startTile, bottomTile, screenX, screenY, bgc);
		
		if (dx > 1) {
		    screenX = (((scrollX >> 3) + TILES_X - 2) % TILES_X) << 3;
		    drawColumn(((scrollX >> 3) + TILES_X - 2) & 0x3f, bottomTile, screenX, screenY, bgc);
		}
		
		if (dx > 2) {
		    screenX = (((scrollX >> 3) + TILES_X - 3) % TILES_X) << 3;
		    drawColumn(((scrollX >> 3) + TILES_X - 3) & 0x3f, bottomTile, screenX, screenY, bgc);
		}
	    }
	    
	    if (dy < 0) {
		// Moved up
		int startTile = ((scrollY >> 3) & 0x3f) * mapStride;
		int bottomTile = (scrollX >> 3) & 0x3f;
		int screenX = ((scrollX >> 3) % TILES_X) << 3;
		int screenY = ((scrollY >> 3) % TILES_Y) << 3;
		drawRow(bottomTile, startTile, screenX, screenY, bgc);
		
		if (dy < -1) {
		    screenY = (((scrollY >> 3) + 1) % TILES_Y) << 3;
		    drawRow(bottomTile, (((scrollY >> 3) + 1) & 0x3f) * mapStride, screenX, screenY, bgc);
		}
		
		if (dy < -2) {
		    screenY = (((scrollY >> 3) + 2) % TILES_Y) << 3;
		    drawRow(bottomTile, (((scrollY >> 3) + 2) & 0x3f) * mapStride, screenX, screenY, bgc);
		}
	    } else if (dy > 0) {
		// Moved down
		
		int startTile = (((scrollY >> 3) + TILES_Y - 1) & 0x3f) * mapStride;
		int bottomTile = (scrollX >> 3) & 0x3f;
		int screenX = ((scrollX >> 3) % TILES_X) << 3;
		int screenY = (((scrollY >> 3) + TILES_Y - 1) % TILES_Y) << 3;
		drawRow(bottomTile, startTile, screenX, screenY, bgc);
		
		if (dy > 1) {
		    screenY = (((scrollY >> 3) + TILES_Y - 2) % TILES_Y) << 3;
		    drawRow(bottomTile, (((scrollY >> 3) + TILES_Y - 2) & 0x3f) * mapStride, screenX, screenY, bgc);
		}
		
		if (dy > 2) {
		    screenY = (((scrollY >> 3) + TILES_Y - 3) % TILES_Y) << 3;
		    drawRow(bottomTile, (((scrollY >> 3) + TILES_Y - 3) & 0x3f) * mapStride, screenX, screenY, bgc);
		}
	    }
	    
	} catch (Exception e) {
	    // Exceptions such as an out-of-range map index are printed and swallowed, leaving the
	    // buffer partly redrawn.
	    System.out.println("Setpos : " + e);
	}
    }
    
    public void fillBuffer(int x, int y) {
	scrollX = x;
	scrollY = y;
	
	try {
	    int startX = ((scrollX >> 3) % TILES_X) << 3;
	    int screenY = ((scrollY >> 3) % TILES_Y) << 3;
	    
	    while (startX < 0) startX += BUF_W;
	    
	    while (screenY < 0) screenY += BUF_H;
	    
	    int lastTile = scrollX >> 3;
	    int lastMapRow = scrollY >> 3 & 0x3f;
	    
	    Graphics gc = backBuffer.getGraphics();
	    int x2, i, j,  mapRow, startTile;
	    
	    // Clear buffer
	    gc.setColor(0);
	    // The clear covers more than the 112 by 88 buffer; drawing outside the image has no
	    // effect.
	    gc.fillRect(0, 0, 200, 200);
	    
	    // screenY wraps at BUF_H so rows fall into ring slots starting from the slot of the top
	    // visible row.
	    for (j = 0; j < TILES_Y; ++j, screenY += 8) {
		if (screenY == BUF_H) {
		    screenY = 0;
		}
		
		startTile = lastTile & 0x3f;
		mapRow = lastMapRow << 6;
		x2 = startX;
		
		for (i = 0; i < TILES_X; ++i) {
		    gc.setClip(x2, screenY, 8, 8);
		    
		    byte tileIndex = mapData[startTile + mapRow];
		    gc.drawImage(tiles, x2 - ((tileIndex & 0x7) << 3), screenY - (tileIndex & 0xf8), gc.TOP | gc.LEFT);
		    
		    if ((x2 += 8) == BUF_W) {
			x2 = 0;
		    }
		    
		    startTile = (startTile + 1) & 0x3f;
		}
		
		lastMapRow = (lastMapRow + 1) & 0x3f;
	    }
	    
	} catch (Exception e) {
	    System.out.println("Fill Buffer : " + e);
	}
    }
    
    public void paint(Graphics gc) {
	if (backBuffer != null) {
	    int clipX = gc.getClipX();
	    int clipY = gc.getClipY();
	    int clipW = gc.getClipWidth();
	    int clipH = gc.getClipHeight();
	    
	    gc.setClip(0, 0, SCREEN_W, SCREEN_H);
	    
	    // Starting one buffer above the pixel offset and stepping by the buffer height covers the
	    // 80-pixel view: with scrollY 100 the copies sit at y -100, -12 and 76, putting buffer row
	    // 12, which holds map pixel 100, at the top; x works the same way.
	    int y = -(scrollY % BUF_H) - BUF_H;
	    while(y < SCREEN_H) {
		int x = -(scrollX % BUF_W) - BUF_W;
		while (x < SCREEN_W) {
		    gc.drawImage(backBuffer, x, y, gc.TOP | gc.LEFT);
		    x += BUF_W;
		}
		y += BUF_H;
	    }
	    // The caller's clip is restored after drawing.
	    gc.setClip(clipX, clipY, clipW, clipH);
	}
    }
}
