package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The buffer is a ring of 16 x 21 tiles of 8 pixels over a 64 x 64 map, wrapped with & 0x3F.
 * fillBuffer and drawVertical step rows by 64, while setPositionInMap's row paths multiply by
 * mMapWidth, so the two agree only when mMapWidth is 64.
 */
class TiledBackground extends GraphicObject {
	final static int DRAW_WIDTH_TILES = 128 / 8;
	final static int DRAW_HEIGHT_TILES = 168 / 8;
	/**
	 * One tile column and one tile row larger than the display, so a partly scrolled tile still
	 * fits in the buffer.
	 */
	final static int DRAW_WIDTH_PIXELS = 128;
	final static int DRAW_HEIGHT_PIXELS = 168;
	final static int DISPLAY_WIDTH = 120;
	final static int DISPLAY_HEIGHT = 160;

	Image mBuffer;
	Image mTileImages;
	byte[] mMapData;
	int mMapWidth;
	int mMapHeight;

	int mXPos;
	int mYPos;

	// CONSTRUCTOR
	public TiledBackground(Image tileImages, byte[] mapData, int mapWidth, int mapHeight) {
		mXPos = 0;
		mYPos = 0;

		mMapWidth = mapWidth;
		mMapHeight = mapHeight;

		mBuffer = Image.createImage(DRAW_WIDTH_PIXELS, DRAW_HEIGHT_PIXELS);
		mTileImages = tileImages;
		mMapData = mapData;
	}

	// FUNCTIONS
	// draws one column of tiles into the buffer
	public void drawVertical(int dx, int dY, int x, int y, Graphics g) {
		// wrap negative buffer coordinates into range
		while (x < 0) {
			x += DRAW_WIDTH_PIXELS;
		}
		while (y < 0) {
			y += DRAW_HEIGHT_PIXELS;
		}

		for (int i = 0; i < DRAW_HEIGHT_TILES; i++) {
			g.setClip(x, y, 8, 8);
			byte tileNum = mMapData[dx + (dY << 6)];
			// The tile sheet is 8 tiles wide. The low 3 bits pick the column and tileNum & 0xF8 is
			// already the row's pixel offset. Example: tile 11 is column 3 (x 24), row 1 (y 8).
			g.drawImage(mTileImages, x - ((tileNum & 0x07) << 3), y - (tileNum & 0xF8),
					Graphics.TOP | Graphics.LEFT);

			y += 8;
			if (y == DRAW_HEIGHT_PIXELS) {
				y = 0;
			}
			dY = (dY + 1) & 0x3F;
		}
	}

	// draws one row of tiles into the buffer
	// dX x coordinate in map
	// dY offset of the row in the map data
	// x, y position in the buffer
	public void drawHorizontal(int dX, int dY, int x, int y, Graphics g) {
		// wrap negative buffer coordinates into range
		while (x < 0) {
			x += DRAW_WIDTH_PIXELS;
		}
		while (y < 0) {
			y += DRAW_HEIGHT_PIXELS;
		}

		for (int i = 0; i < DRAW_WIDTH_TILES; i++) {
			// define the clip area so can paint on it in buffer
			g.setClip(x, y, 8, 8);
			byte tileNum = mMapData[dX + dY];
			g.drawImage(mTileImages, x - ((tileNum & 0x07) << 3), y - (tileNum & 0xF8),
					Graphics.TOP | Graphics.LEFT);

			x += 8;
			if (x == DRAW_WIDTH_PIXELS) {
				x = 0;
			}
			dX = (dX + 1) & 0x3F;
		}
	}

	/**
	 * Redraws only the tile columns and rows that came into view. At most three per axis are drawn
	 * per call, so jumps of more than three tiles need fillBuffer.
	 */
	public void setPositionInMap(int xPos, int yPos) {
		try {
			// Check to see how far we have moved
			int dx = (xPos >> 3) - (mXPos >> 3);
			int dy = (yPos >> 3) - (mYPos >> 3);
			mXPos = xPos;
			mYPos = yPos;

			if ((dx == 0) && (dy == 0)) {
				return;
			}

			Graphics g = mBuffer.getGraphics();

			if (dx < 0) {
				int mapY = (mYPos >> 3) & 0x3F;
				int mapX = (mXPos >> 3) & 0x3F;
				// % keeps the sign, so a negative position gives a negative slot here;
				// drawVertical wraps it back into the buffer.
				int bufferX = (((mXPos >> 3)) % DRAW_WIDTH_TILES) << 3;
				int bufferY = (((mYPos >> 3)) % DRAW_HEIGHT_TILES) << 3;
				drawVertical(mapX, mapY, bufferX, bufferY, g);
				if (dx < -1) {
					drawVertical(((mXPos >> 3) + 1) & 0x3F, mapY, (((mXPos >> 3) + 1) % DRAW_WIDTH_TILES) << 3, bufferY, g);
				}
				if (dx < -2) {
					drawVertical(((mXPos >> 3) + 2) & 0x3F, mapY, (((mXPos >> 3) + 2) % DRAW_WIDTH_TILES) << 3, bufferY, g);
				}
			} else if (dx > 0) {
				int mapY = (mYPos >> 3) & 0x3F;
				// When moving right, the new column is the last of the 16 visible: first tile +
				// 15.
				int mapX = ((mXPos >> 3) + DRAW_WIDTH_TILES - 1) & 0x3F;
				int bufferX = ((((mXPos >> 3) + DRAW_WIDTH_TILES - 1)) % DRAW_WIDTH_TILES) << 3;
				int bufferY = (((mYPos >> 3)) % DRAW_HEIGHT_TILES) << 3;
				drawVertical(mapX, mapY, bufferX, bufferY, g);
				if (dx > 1) {
					drawVertical(((mXPos >> 3) + DRAW_WIDTH_TILES - 2) & 0x3F, mapY, (((mXPos >> 3) + DRAW_WIDTH_TILES - 2) % DRAW_WIDTH_TILES) << 3, bufferY, g);
				}
				if (dx > 2) {
					drawVertical(((mXPos >> 3) + DRAW_WIDTH_TILES - 3) & 0x3F, mapY, (((mXPos >> 3) + DRAW_WIDTH_TILES - 3) % DRAW_WIDTH_TILES) << 3, bufferY, g);
				}
			}

			if (dy < 0) {
				int mapY = ((mYPos >> 3) & 0x3F) * mMapWidth;
				int mapX = (mXPos >> 3) & 0x3F;
				int bufferX = (((mXPos >> 3)) % DRAW_WIDTH_TILES) << 3;
				int bufferY = (((mYPos >> 3)) % DRAW_HEIGHT_TILES) << 3;
				drawHorizontal(mapX, mapY, bufferX, bufferY, g);
				if (dy < -1) {
					drawHorizontal(mapX, (((mYPos >> 3) + 1) & 0x3F) * mMapWidth, bufferX, (((mYPos >> 3) + 1) % DRAW_HEIGHT_TILES) << 3, g);
				}
				if (dy < -2) {
					drawHorizontal(mapX, (((mYPos >> 3) + 2) & 0x3F) * mMapWidth, bufferX, (((mYPos >> 3) + 2) % DRAW_HEIGHT_TILES) << 3, g);
				}
			} else if (dy > 0) {
				int mapY = (((mYPos >> 3) + DRAW_HEIGHT_TILES - 1) & 0x3F) * mMapWidth;
				int mapX = (mXPos >> 3) & 0x3F;
				int bufferX = (((mXPos >> 3)) % DRAW_WIDTH_TILES) << 3;
				int bufferY = ((((mYPos >> 3) + DRAW_HEIGHT_TILES - 1)) % DRAW_HEIGHT_TILES) << 3;
				drawHorizontal(mapX, mapY, bufferX, bufferY, g);
				if (dy > 1) {
					drawHorizontal(mapX, (((mYPos >> 3) + DRAW_HEIGHT_TILES - 2) & 0x3F) * mMapWidth, bufferX, (((mYPos >> 3) + DRAW_HEIGHT_TILES - 2) % DRAW_HEIGHT_TILES) << 3, g);
				}
				if (dy > 2) {
					drawHorizontal(mapX, (((mYPos >> 3) + DRAW_HEIGHT_TILES - 3) & 0x3F) * mMapWidth, bufferX, (((mYPos >> 3) + DRAW_HEIGHT_TILES - 3) % DRAW_HEIGHT_TILES) << 3, g);
				}
			}
		} catch (Exception e) {
			System.out.println("Setpos : " + e);
		}
	}

	// Fills the map initially
	public void fillBuffer(int xPos, int yPos) {
		mXPos = xPos;
		mYPos = yPos;

		try {
			int bufferX = (((mXPos >> 3)) % DRAW_WIDTH_TILES) << 3;
			int bufferY = (((mYPos >> 3)) % DRAW_HEIGHT_TILES) << 3;

			while (bufferX < 0) {
				bufferX += DRAW_WIDTH_PIXELS;
			}
			while (bufferY < 0) {
				bufferY += DRAW_HEIGHT_PIXELS;
			}

			int mapX = (mXPos >> 3) & 0x3F;
			int mapY = (mYPos >> 3) & 0x3F;
			Graphics g = mBuffer.getGraphics();

			// clear the buffer to black
			g.setColor(0);
			// 200 x 200 covers the whole 128 x 168 buffer.
			g.fillRect(0, 0, 200, 200);

			// Draw every tile of the buffer
			for (int y = 0; y < DRAW_HEIGHT_TILES; y++) {
				int mapX_ = mapX;
				int bufferX_ = bufferX;
				int mapWidthRow = mapY << 6;
				for (int x_ = 0; x_ < DRAW_WIDTH_TILES; x_++) {
					g.setClip(bufferX_, bufferY, 8, 8);
					byte tileNum = mMapData[mapX_ + mapWidthRow];
					g.drawImage(mTileImages, bufferX_ - ((tileNum & 0x07) << 3), bufferY - (tileNum & 0xF8),
							Graphics.TOP | Graphics.LEFT);

					bufferX_ += 8;
					if (bufferX_ == DRAW_WIDTH_PIXELS) {
						bufferX_ = 0;
					}
					mapX_ = (mapX_ + 1) & 0x3F;

				}

				mapY = (mapY + 1) & 0x3F;

				bufferY += 8;
				if (bufferY == DRAW_HEIGHT_PIXELS) {
					bufferY = 0;
				}
			}
		} catch (Exception e) {
			System.out.println("Fill Buffer : " + e);
		}
	}

	public void paint(Graphics g) {
		// only need to print if image is initialised
		if (mBuffer != null) {
			// save the current clip area
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			// make clip area for graphics object the size of the screen (drawn onto the display)
			g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

			// tile the buffer across the screen
			for (int y = -(mYPos % DRAW_HEIGHT_PIXELS) - DRAW_HEIGHT_PIXELS; y < DISPLAY_HEIGHT; y += DRAW_HEIGHT_PIXELS) {
				for (int x = -(mXPos % DRAW_WIDTH_PIXELS) - DRAW_WIDTH_PIXELS; x < DISPLAY_WIDTH; x += DRAW_WIDTH_PIXELS) {
					// draw the image in the background buffer in the position of the screen - not the map
					g.drawImage(mBuffer, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Puts back the caller's clip, which was saved above.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
