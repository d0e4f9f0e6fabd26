package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Displays the course instructions screen.
 */

public class InfoScreen extends GameScreen implements CommandListener {

  /**
   * UI form instance.
   */
  Form form;

  /**
   * Result code.
   */
  volatile int result = -1;

  /**
   * Starts the screen.
   */
  public void start() {
    // Set the result code.
    result = -1;

    // Set the directions.
    form = new Form( GameResources.getText(GameResources.TEXT_BEST_1) );
    // Text 29 + stage is the stage's track name, the same index the track list uses.
    form.append( GameResources.getText(GameResources.TEXT_BEST_2)
         + " " + GameResources.getText(GameResources.TEXT_LEVEL_0_NAME + GameResources.stage)
         + "." + "\n" + GameResources.getText(GameResources.TEXT_BEST_4)
         + " " + GameResources.formatTime( GameResources.bestTimes[GameResources.stage] ));
    
    // Set the menu commands.
	 
	  Command backCommand = new Command( GameResources.getText(GameResources.TEXT_CONTINUE),
				 Command.BACK,
                 0 );
    form.addCommand( backCommand );

    form.setCommandListener( this );
  }

  /**
   * Paints the screen.
   */
  public void paint(Graphics graphics) { }

  /**
   * Runs the screen.
   */
  public int run() {
    // Show the form.
    repaint();
    // The Form replaces this canvas on the display, which is why paint() draws nothing.
    GameResources.display.setCurrent( form );

    // Wait for the result code to be set.
    while (result == -1) {
      // A result of -1 means none yet. commandAction() or quit() sets it from another thread to
      // end the wait.
      try {
        Thread.yield();
      } catch (Exception e) {
      }
    }

    // Return the result code.
    return result;
  }

  /**
   * Stops the screen.
   */
  public void stop() {
  }

  /**
   * Quit the screen - sets result code to quit.
   */
  public void quit() {
    // Code 7 ends the wait in run(), and Core then shuts down.
    result = 7;
  }

  /**
   * Respond to user interaction.
   */
  public void commandAction(Command command, Displayable displayable) {
    // Set the result code to be the spare value.
    result = GameResources.returnState;
  }
}
