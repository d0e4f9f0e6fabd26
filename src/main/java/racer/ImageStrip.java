package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame out of an image that holds a grid of equal-sized frames.
 */
class ImageStrip extends GraphicObject {

  // Fields to hold the placement coordinates of the upper
  // left corner of the image.
  private int offsetX;
  private int offsetY;

  // Field to hold the frame number.
  private int frame;
  private int framesPerRow;

  // The image file with the frames.
  Image image;
  int frameWidth;
  int frameHeight;

  /**
   * Constructor
   * @param image an image
   * @param width the width of one frame
   * @param height the height of one frame
   */
  public ImageStrip(Image image, int width, int height) {
    // Save a reference to the image.
    this.image = image;
    frameWidth = width;
    frameHeight = height;
    offsetX = 0;
    offsetY = 0;
    frame = 0;
    // For example, a 96-pixel-wide image with 32-pixel frames gives 3 frames per row.
    framesPerRow = this.image.getWidth()/width;
  }

  public void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  public void setFrame(int n) {
    frame = n;
  }

  public void paint(Graphics graphics) {
    // Draw only if there is an image.
    if (image != null) {
      // Draws the current frame at the given coordinates.
      int clipX = frameWidth*(frame%framesPerRow);
      int clipY = frameHeight*(frame/framesPerRow);

      int imgH = frameHeight;
      int imgW = frameWidth;

      int x = offsetX;
      int y = offsetY;

      // Frames starting past x 100 or y 80 are skipped before any clip is set.
      if (offsetX > 100) return; // off screen to right
      if (offsetY > 80) return; // off screen to bottom

      // Only the top and left edges are trimmed. For example, 16-pixel-high frames at offsetY -5
      // clip to 11 pixels from y 0, and offsetY -16 or less draws nothing.
      if (offsetY < 0) { // Truncate off screen upper left corner by adjusting cropped area
        imgH += offsetY; // subtract amount breached
        if (imgH <= 0) return;
        y = 0;
      }

      if (offsetX < 0) {
        imgW += offsetX; // subtract amount breached
        if (imgW <= 0) return;
        x = 0;
      }

      // The clip limits drawImage to one frame. It stays set on graphics after this call, so later
      // drawing by the caller inherits it.
      graphics.setClip(x, y, imgW, imgH);
      graphics.drawImage(image, offsetX - clipX, offsetY - clipY, Graphics.TOP | Graphics.LEFT);

      // Only prints when the device clip differs from the one requested; drawing is not affected.
      int gClipX = graphics.getClipX();
      int gClipY = graphics.getClipY();
      int gClipW = graphics.getClipWidth();
      int gClipH = graphics.getClipHeight();
      if (x != gClipX) {
        System.out.println("clip x " + x + " != " + gClipX );
      }
      if (y != gClipY) {
        System.out.println("clip y " + y + " != " + gClipY );
      }
      if (imgW != gClipW) {
        System.out.println("clip w " + imgW + " != " + gClipW );
      }
      if (imgH != gClipH) {
        System.out.println("clip h " + imgH + " != " + gClipH );
      }
    }
  }
}
