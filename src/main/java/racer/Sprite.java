/*
 * Draws one frame of a vertically stacked frame strip at the set position, clipping to a
 * frame-sized rectangle trimmed at the top and left screen edges.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite extends GraphicObject {
	Image mImage;
	int mWidth;
	int mHeight;

	private int x;
	private int y;
	private int frame;

	// CONSTRUCTOR
	public Sprite(Image image, int width, int height) {
		mImage = image;
		mWidth = width;
		mHeight = height;

		x = 0;
		y = 0;
		frame = 0;
	}

	// FUNCTIONS
	public void setPosition(int x_, int y_) {
		x = x_;
		y = y_;
	}

	public void setFrame(int frame_) {
		frame = frame_;
	}

	// Interface graphicobject
	public void paint(Graphics g) {
		if (mImage != null) {
			int tempHeight = mHeight;
			int tempWidth = mWidth;
			int tempX = x;
			int tempY = y;

			// Trim the clip area when the sprite is partly off the top or left edge
			if (y < 0) {
				// For y of -5 and mHeight of 16, the clip keeps the 11 visible rows starting at 0.
				tempHeight += y;
				if (tempHeight < 0) {
					return;
				}
				tempY = 0;
			}
			if (x < 0) {
				tempWidth += x;
				if (tempWidth < 0) {
					return;
				}
				tempX = 0;
			}

			g.setClip(tempX, tempY, tempWidth, tempHeight);
			// Shifting the strip up by mHeight per frame puts the chosen frame at y; for mHeight
			// 16 and frame 2 the image is drawn at y-32.
			g.drawImage(mImage, x, y - mHeight * frame, Graphics.TOP | Graphics.LEFT);
		}
	}
}
