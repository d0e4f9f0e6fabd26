package racer;

import javax.microedition.lcdui.Graphics;

/**
 * Loads the files for the current stage with a progress display, then waits for a key. Returns 3
 * to race, or 7 when the stage has no files.
 */
public class LoadScreen extends GameScreen {

  // Tracking flags.
  private boolean visible;
  private boolean ready;
  private volatile boolean running;

  // Number of files loaded and total number of files.
  private int progress = -1;

  private int total = -1;

  /**
   * Paint the current screen.
   */
  public void paint(Graphics graphics) {
    if (visible) {
      drawHud( graphics, progress, total, ready );
    }
  }

  /**
   * Initialize the screen for first use.
   */
  public void start() {
    progress = -1;
    total = -1;
  }

  /**
   * Maintain the screen.
   */
  public int run() {
    // Show the screen.
    total = 0;
    ready = false;
    visible = true;
    repaint();

    // Load the file names.
    total = 
      GameResources.levelArchive.open( GameResources.RESOURCE_PATHS[GameResources.stage] );

    // Quit if there are no files to load.
    if (total == 0) {
      // With nothing to load there is nothing to race, so code 7 ends the game.
      return 7;
    }

    // Load the race track files.
    progress = 0;
    repaint();

    // Each positive return counts one loaded file. serviceRepaints() paints the new count before
    // the next blocking load.
    while (GameResources.levelArchive.readNext() > 0) {
      progress++;
      repaint();
      serviceRepaints();
    }

    // Set the width and height of the race track to that
    // of the canvas.
    GameResources.clipWidth = getWidth();
    GameResources.clipHeight = getHeight();

    // Create the Racer Renderer.
    GameResources.engine = null;
    // The old engine is released and collected first, so two engines never share memory.
    System.gc();
    GameResources.engine = new RaceScreen();

    // Display the ready-to-go screen.
    ready = true;
    running = true;

    // Busy-waits until keyPressed() clears running.
    while (running) {
      repaint();
      serviceRepaints();
    }

    // Delay for 0.1 seconds.
    try {
      Thread.sleep( 100 );
    }
    catch (Exception e) {
    }

    visible = false;

    // Free up resources before racing.
    System.gc();

    return 3;
  }

  /**
   * Stop the screen.
   */
  public void stop() {
  }

  /**
   * Quits the screen.
   */
  public void quit() {
  }

  /**
   * Leaves the ready screen when a key is pressed.
   */
  protected void keyPressed(int key) {
    // Keys pressed while loading are ignored until the ready screen is up.
    if (ready) {
      running = false;
    }
  }
}
