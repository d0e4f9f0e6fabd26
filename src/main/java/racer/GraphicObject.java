package racer;

import javax.microedition.lcdui.Graphics;

// abstract class representing an object
// that can paint itself

abstract class GraphicObject
{
    /**
     * GraphicObjectManager calls this with the graphics origin already moved to its offset.
     */
    public abstract void paint(Graphics graphics);
}
