/*
 * Keeps GraphicObjects in insertion order and paints them through one shared offset. It also
 * slices a sprite-sheet image into equal frame images.
 */
package racer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class for painting GraphicObjects
// GraphicObject can be anything,
// even a collection of other graphics objects (another manager!)

class GraphicObjectManager
{
    Vector mObjects;

    public GraphicObjectManager()
    {
        mObjects = new Vector();
    }

    public void addObject(GraphicObject object)
    {
        mObjects.addElement(object);
    }

    public void paint(Graphics graphics, int x, int y)
    {
        // Objects paint in the order they were added, relative to (x, y), and null entries are
        // skipped; the translation is undone afterwards, leaving the caller's origin unchanged.
        graphics.translate(x, y);
        GraphicObject object;

        Enumeration enumeration = mObjects.elements();

        while(enumeration.hasMoreElements())
        {
            if((object = (GraphicObject)enumeration.nextElement()) != null)
            {
                object.paint(graphics);
            }
        }
        graphics.translate(-x, -y);
    }

    /**
     * Returns null for a non-positive frame size or an image smaller than one frame; leftover
     * pixels at the right and bottom edges are dropped.
     */
    public static Image[] getFrames(Image png, int frame_width, int frame_height)
    {
        if(frame_width <= 0)
            return null;
        
        if(frame_height <= 0)
            return null;

        World.debugText = "S" + frame_width + "," + frame_height;
        int png_width = png.getWidth();
        int png_height = png.getHeight();

        int wide = png_width / frame_width;
        int high = png_height / frame_height;

        if(wide <= 0)
            return null;
        
        if(high <= 0)
            return null;

        int total_frames = wide * high;
        Image[] images = new Image[total_frames];
        
        // Frames are numbered row by row, so frame i is at column i % wide, row i / wide. A 64×32
        // sheet of 16×16 frames gives 8 frames, with frame 5 at column 1, row 1.
        int i = 0, x, y = 0;
        while(y < high)
        {
            x = 0;
            while(x < wide)
            {
                images[i] = Image.createImage(frame_width, frame_height);
                // Drawing the whole sheet shifted by the frame's offset leaves only that frame
                // inside the new image's bounds.
                images[i].getGraphics().drawImage(png, -x*frame_width, -y*frame_height, Graphics.LEFT|Graphics.TOP);
                ++i;
                ++x;
            }
            ++y;
        }
        return images;
    }
}
