/*
 * Keeps an ordered list of GraphicObject layers and paints them in insertion order under a shared
 * translation, plus a helper that cuts a sheet image into equal tiles.
 */
package racer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene draw layers one after the other
 *
 */
class Scene {
    
    Vector layers;
    
    public Scene() {
	layers = new Vector();
    }
    
    public void addLayer(GraphicObject l) {
	layers.addElement(l);
    }
    
    public void paintLayers(Graphics g, int offsetX, int offsetY) {
	
	g.translate(offsetX, offsetY);
	Enumeration e = layers.elements();
	GraphicObject l;
	while (e.hasMoreElements()) {
	    l = (GraphicObject)e.nextElement();
	    // Null entries are skipped.
	    if (l != null) {
		l.paint(g);
	    }
	}
	
	// Undoing the translation leaves the caller's Graphics origin as it was.
	g.translate(-offsetX, -offsetY);
    }

    public static Image[] splitImage(Image loadedImage, int tileWidth, int tileHeight) {
	if (tileWidth <= 0) {
	    return null;
		
	} else if (tileHeight <= 0) {
	    return null;
		
	}
	RaceScreen.debugText = "S" + tileWidth + "," + tileHeight;
	// Integer division drops any partial tile at the right or bottom edge; an image smaller than
	// one tile yields null.
	int numCols = loadedImage.getWidth() / tileWidth;
	int numRows = loadedImage.getHeight() / tileHeight;
	Image[] images;
	int index = 0;
	
	if (numCols <= 0) {
	    return null;
		
	} else if (numRows <= 0) {
	    return null;
		
	}
	
	images = new Image[numCols * numRows];
	
	for (int y = 0; y < numRows; y++) {
	    
	    for (int x = 0; x < numCols; x++) {
		// Tiles are stored row by row, so tile (x, y) lands at index y * numCols + x.
		images[index] = Image.createImage(tileWidth, tileHeight);
		images[index].getGraphics().drawImage(loadedImage, -x * tileWidth, -y * tileHeight, Graphics.TOP | Graphics.LEFT);
		
		index++;
	    }

	}
	    
	return images;
    }
}
