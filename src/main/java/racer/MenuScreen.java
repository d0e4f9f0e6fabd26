package racer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Displays the menu selection screen.
 */

public class MenuScreen extends GameScreen implements CommandListener {

  /**
   * The command for going to the next screen.
   */
  private Command nextCommand;

  /**
   * The command for selecting an option.
   */
  private Command selectCommand;

  /**
   * The command to go back to the previous screen.
   */
  private Command backCommand;

  /**
   * UI name entry text box.
   */
  private TextBox nameBox;

  /**
   * UI car selection list.
   */
  private List carList;

  /**
   * UI track selection list.
   */
  private List trackList;

  /**
   * UI details form.
   */
  private Form detailForm;

  /**
   * The previous screen, for return navigation.
   */
  private Displayable previous;

  /**
   * Repaint this screen only while visible.
   */
  private volatile boolean visible = false;

  /**
   * Used to hold all the icons used in this screen.
   */
  private Image[] images;

  /**
   * Result code.
   */
  private volatile int result;

  /**
   * Starts the screen.
   * Creates menu options.
   */
  public void start() {
    // Set the result code.
    result = -1;

    // Create menu commands.
	nextCommand = new Command( GameResources.getText(GameResources.TEXT_NEXT),
				 Command.ITEM,
                 1 );

    // The priorities 1, 2, 3 order next, select and back in the device's command menus.
    backCommand = new Command( GameResources.getText(GameResources.TEXT_BACK),
				 Command.ITEM,
                 3 );

    selectCommand = new Command( GameResources.getText(GameResources.TEXT_INFO),
				 Command.ITEM,
                 2 );

    // Create the name entry box.
    nameBox = new TextBox( GameResources.getText(GameResources.TEXT_ENTER_NAME),
							 GameResources.playerName, 16, 0);

    // The same command objects are shared by several displayables. commandAction() tells them
    // apart by identity and by which displayable fired.
    nameBox.addCommand( backCommand );
    nameBox.addCommand( nextCommand );
    nameBox.setCommandListener( this );
    
    // Create the details form screen.
    detailForm = new Form( "" );
    detailForm.addCommand( backCommand );
    detailForm.setCommandListener( this );

    // Create a new array of images.
    images = new Image[10];
    // A single try covers every load, so one failure leaves that image and all later ones null.
    // List.append accepts a null image and shows text only.
    try {
      images[0] = Image.createImage( "/c1.png" );
      images[1] = Image.createImage( "/c2.png" );
      images[2] = Image.createImage( "/c3.png" );
      images[3] = Image.createImage( "/c4.png" );
      images[4] = Image.createImage( "/c5.png" );
      images[5] = Image.createImage( "/t1.png" );
      images[6] = Image.createImage( "/t2.png" );
      images[7] = Image.createImage( "/t3.png" );
      images[8] = Image.createImage( "/t4.png" );
      images[9] = Image.createImage( "/t5.png" );
    } catch (Exception e) {
    }

    // Fill the car selection menu with the first five elements of images.
    carList = new List( GameResources.getText(GameResources.TEXT_SEL_CHAR), Choice.IMPLICIT );
    // Five cars: names are texts 76 to 80 and icons are images 0 to 4.
    for (int i = 0; i < 5; i++) {
      carList.append( GameResources.getText(GameResources.TEXT_CHAR_NAME_0 + i), images[i] );
    }

    carList.addCommand( selectCommand );
    carList.addCommand( backCommand );
    carList.setCommandListener( this );

    // Fill the track selection menu with the track images.
    trackList = new List( GameResources.getText(GameResources.TEXT_SEL_LEVEL), Choice.IMPLICIT );
    // Tracks use images 5 to 9, so unlocked must be at most 2 or images[i + 5] goes past index 9.
    for (int i = 0; i < 3 + GameResources.unlocked; i++) {
      trackList.append( GameResources.getText(GameResources.TEXT_LEVEL_0_NAME + i), images[i + 5] );
    }

    trackList.addCommand( selectCommand );
    trackList.addCommand( backCommand );
    trackList.setCommandListener( this );

    System.gc();
  }

  /**
   * Stops the screen.
   * Frees all screen elements.
   */
  public void stop() {
    // Free UI elements.
    trackList = null;
    carList = null;
    nameBox = null;
    detailForm = null;

    // Free images.
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
      images = null;
    }

    // Free the menu commands.
	nextCommand = null;
    selectCommand = null;
    backCommand = null;
  }

  /**
   * Paints the screen.
   */
  public void paint(Graphics graphics) {
    graphics.setColor( 0xffffff );
    graphics.fillRect( 0, 0, getWidth(), getHeight() );
  }

  /**
   * Responds to user interaction.
   */
  protected void keyPressed(int key) {
    // This key code leaves the menu with result 1.
    if (key == -12) {
	 // Leave this screen.
	 result = 1;
	}
  }

  /**
   * Runs the screen.
   * Displays the name entry screen.
   */
  public int run() {
    // Show the name
    GameResources.display.setCurrent( nameBox );

    // Wait for the result code to be set.
    while (result == -1) {
      // The sleep only happens while this canvas is shown. While a list, text box or form is
      // current, the loop polls without pausing.
      if (visible) {
        repaint();

        try {
          Thread.sleep( 100 );
        } catch (Exception e) {
        }
      }
    }

    // Repaint the blank screen.
    repaint();

    // Return the result code.
    return result;
  }

  /**
   * Stops the screen.
   * Sets the result code to quit.
   */
  public void quit() {
    result = 7;
  }

  /**
   * Respond to user interaction.
   */
  public void commandAction(Command command,
    Displayable displayable) {
    // Respond to user interaction.
    if (displayable == this) {
      if (command == backCommand) {
        result = 1;
      }

      // Go to the next screen.
      else if (command == nextCommand) {
        result = 2;
      }
    }
    // If the player is entering a name, store it and go to the next menu.
    else if (displayable == nameBox) {
      if (command == backCommand) {
        result = 1;
      } 
	  else if (command == nextCommand) {
        // An empty name keeps the name box up and saves nothing.
        GameResources.playerName = nameBox.getString();
        if (GameResources.playerName.length() > 0) {
        // Persist the settings and display the next selection screen.
          GameResources.saveSettings( GameResources.RECORD_STORE_NAME );

          // Game mode 0 fixes the stage at 0 and goes straight to car selection.
          if (GameResources.gameMode == 0) {
		    // Skip the track selection.
		    GameResources.stage = 0;
			GameResources.lapCount = 3;
             GameResources.display.setCurrent( carList ); 
          }
          else {
		    GameResources.lapCount = 1;
            GameResources.display.setCurrent( trackList );
			
          }
        }
      }
    } 
    // If the user picks a track, display the car selection screen.
    else if (displayable == trackList) {
      // An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen. That falls to the final
      // branch and records the stage.
      if (command == backCommand) {
        GameResources.display.setCurrent( nameBox );
      } else if (command == selectCommand) {
        // Recorded so back on the details form returns to the list that opened it.
        previous = trackList;
        fillDetails();
        GameResources.display.setCurrent( detailForm );
      } else {
        GameResources.stage = trackList.getSelectedIndex();
        GameResources.display.setCurrent( carList );
      }
    }

    // If the user selects a car, start the next phase of the game.
    else if (displayable == carList) {
      if (command == backCommand) {
        if (GameResources.gameMode == 0) {
          GameResources.display.setCurrent( nameBox );
        } else {
          GameResources.display.setCurrent( trackList );
        }
      } else if (command == selectCommand) {
        previous = carList;

        // The one detail form is reused for tracks and cars, so old items are removed first.
        while (detailForm.size() != 0) {
          detailForm.delete( 0 );
        }

        detailForm.setTitle( GameResources.getText(GameResources.TEXT_CHAR_NAME_0
          + carList.getSelectedIndex()) );
        detailForm.append( GameResources.getText(GameResources.TEXT_ACCELERATION) );
        // Gauges run 0 to 3, with the table value plus one as the level.
        detailForm.append( new Gauge( "", false, 3, 
          GameResources.CHARACTER_STATS[carList.getSelectedIndex()][0]+1) );
        detailForm.append( GameResources.getText(GameResources.TEXT_SPEED) );
        detailForm.append( new Gauge( "", false, 3, 
          GameResources.CHARACTER_STATS[carList.getSelectedIndex()][1]+1) );
        detailForm.append( GameResources.getText(GameResources.TEXT_SLIDE) );
        detailForm.append( new Gauge( "", false, 3, 
          GameResources.CHARACTER_STATS[carList.getSelectedIndex()][2]+1) );
        GameResources.display.setCurrent( detailForm );
      } else { // Not back.  Select car and set computer's list.
      // Record the cars in use.  Look up other cars for computer players.
        GameResources.characters[0] = carList.getSelectedIndex();
        // Picks three opponent cars that differ from the player's car and from each other. With
        // five cars a free value always exists.
        do {
          GameResources.characters[1] = 
            Math.abs( GameResources.random.nextInt() ) % 5;
        } while (GameResources.characters[1] == GameResources.characters[0]);
        do {
          GameResources.characters[2] = 
            Math.abs( GameResources.random.nextInt() ) % 5;
        } while (GameResources.characters[2] == GameResources.characters[0]
          || GameResources.characters[2] == GameResources.characters[1]);
        do {
          GameResources.characters[3] = 
            Math.abs( GameResources.random.nextInt() ) % 5;
        } while (GameResources.characters[3] == GameResources.characters[0]
          || GameResources.characters[3] == GameResources.characters[1]
          || GameResources.characters[3] == GameResources.characters[2]);

        // Everything is ready, now to create the staging screen, etc.
        // Set the menu result.
        result = 2;
      }
    } else if (displayable == detailForm) {
      if (command == backCommand) {
        GameResources.display.setCurrent( previous );
      }
    }

  }

  /**
   * Refresh details describing a track.
   */
  private void fillDetails() {
    // Get the selected track.
    int currentIndex = trackList.getSelectedIndex();
    previous = trackList;

    // Delete previous entries.
    while (detailForm.size() != 0) {
      detailForm.delete( 0 );
    }

    // Create the form.
    detailForm.setTitle( GameResources.getText(GameResources.TEXT_LEVEL_0_NAME + currentIndex) );
    int bestTime = GameResources.bestTimes[currentIndex];
    String text = GameResources.getText(GameResources.TEXT_FASTEST) + ":\n";

    // Best time in milliseconds, formatted m:ss:cc. For example, 83450 gives 1:23:45, and minutes
    // wrap after 9.
    text += ("  "
      + (bestTime / 60000) % 10 + ":"
      + (bestTime / 10000) % 6
      + (bestTime / 1000) % 10 + ":"
      + (bestTime / 100) % 10
      + (bestTime / 10) % 10) + "\n";
    text += GameResources.getText(GameResources.TEXT_BY)
      + ":\n  "
      + GameResources.bestNames[currentIndex] + "\n";
    detailForm.append( text );
  }

  /**
   * Repaint only when visible.
   */
  protected void showNotify() {
    // run() only repaints and sleeps while this flag is set.
    visible = true;
  }

  /**
   * Don't repaint when not visible.
   */
  protected void hideNotify() {
    visible = false;
  }
}
