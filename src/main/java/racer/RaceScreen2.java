package racer;

import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Race screen: runs the frame loop, steers the player's kart from keys, and handles the pause menu
 * and its options.
 */
public class RaceScreen2 extends GameScreen implements CommandListener
{
    // State flags
    private boolean menuOpen;
    private boolean needsRepaint;
    private boolean pauseRequested;
    private boolean returnToMenu;
    private boolean keyHeld;
    private int heldKey;
    private boolean keyReleasedFlag;
    private int holdFrames;
    private int startCameraX;
    private int startCameraY;
    private int idleFrames;
    private volatile boolean visible;
    private boolean paused;
     private Image pauseIcon;

    int scratch = 0;
    int mode = 0;

    private int flashTimer;
    private int pausedFrames;

    public RaceScreen engine;

    // Commands
    private Command backCommand;
    private List mainMenu;
    private List optionsMenu;
    private Form helpForm;
    private Form aboutForm;

    private volatile int nextState;

    public void start()
    {

      System.gc();

      // -1 keeps run looping; any other value is the state run returns.
      nextState = -1;
      GameResources.clipWidth = this.getWidth();
      GameResources.clipHeight = this.getHeight();

      // Initialize key tracking
      keyHeld = false;
      keyReleasedFlag = false;
      holdFrames = 0;
      pauseRequested = false;

      // Set the camera
      startCameraX = 256;
      startCameraY = 300;

      engine = GameResources.engine;
      engine.cameraX = startCameraX;
      engine.cameraY = startCameraY;

      paused = false;
      visible = true;
      idleFrames = 0;
      
      flashTimer = 0;
      pausedFrames = 0;
      menuOpen = false;
      
      engine.update();

      // Load pause icon
      try { pauseIcon = Image.createImage("/paused.png"); } catch (Exception e) { }

      // Create commands and menus
      backCommand = new Command(GameResources.getText(GameResources.TEXT_BACK), Command.BACK, 2);
      
      mainMenu = new List(GameResources.getText(GameResources.TEXT_MAIN_MENU_OPTIONS), List.IMPLICIT);
      mainMenu.append(GameResources.getText(GameResources.TEXT_MAIN_MENU_OPTIONS), null);
      mainMenu.append(GameResources.getText(GameResources.TEXT_MAIN_MENU_EXIT), null);
      mainMenu.addCommand(backCommand);
      mainMenu.setCommandListener(this);
    }

    public void stop()
    {
	engine.release();
	engine = null;

	pauseIcon = null;

	// Release the command
	backCommand = null;

	// Release the menus and forms
	mainMenu = null;
	optionsMenu = null;
	helpForm = null;
	aboutForm = null;

	System.gc();

	GameResources.levelArchive.release();

	System.gc();
    }

    public void paint(Graphics g)
    {
	// Only frames requested by the run loop are drawn; system-initiated repaints draw nothing.
	if (!needsRepaint) return;
	needsRepaint = false;

	// Don't draw the game if the menu is open or pause was requested
	if (menuOpen | pauseRequested | returnToMenu) return;
	if (nextState != -1) return;
        if( engine == null ) return;

	// Clip to the screen
	g.setClip(0, 0, GameResources.clipWidth, GameResources.clipHeight);

	// Draw the game
	engine.paint(g);

	// Draw the current frame of the icon strip
	if (pauseIcon != null)
	{
	    // The icon image is a vertical strip of 24-pixel cells, shown through a 24x24 clip centred
	    // horizontally at y=14. Cell k is shown by drawing the strip at y = -10 - 24k.
	    int gap = ((this.getWidth() - 24) >> 1);
	    g.setClip(gap, 14, 24, 24);
	    if (flashTimer < 5)
	    {
		g.drawImage(pauseIcon, gap, -10, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    if (flashTimer < 10)
	    {
		g.drawImage(pauseIcon, gap, -34, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    if (flashTimer < 15)
	    {
		g.drawImage(pauseIcon, gap, -58, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    if (flashTimer < 25)
	    {
		g.drawImage(pauseIcon, gap, -82, Graphics.TOP | Graphics.LEFT);
		return;
	    }
            
	    // The last cell blinks while engine.fastestTimer counts down, visible on 4 of every 8 painted
	    // frames.
	    if (engine.fastestTimer > 0)
	    {
		engine.fastestTimer--;
		if((engine.fastestTimer & 7) < 4) g.drawImage(pauseIcon, gap, -106, Graphics.TOP | Graphics.LEFT);
	    }
	}
    }

    public int run()
    {
	// Store the start time for the first frame
	long startTime = System.currentTimeMillis();
        // Frames are 200 ms apart, so 5 frames make about one second.
        long frameTimer = startTime + 200;

	// Reset the display flags
	returnToMenu = false;
	needsRepaint = false;

	while(nextState == -1)
	{
	    // Check for pauses
	    if (pauseRequested)
	    {
		// Display the menu
		pauseRequested = false;
		menuOpen = true;
		paused = true;
		GameResources.display.setCurrent(mainMenu);
		continue;
	    }               

	    // Check if we should return from the menu to the game
	    if (returnToMenu)
	    {
		// Redisplay the game
		GameResources.display.setCurrent(this);
		paused = false;
		returnToMenu = false;
	    }
           
            // Check if the frame is shown
            if(visible)
            {
                if(!paused)
                {
                    // Steer the player's kart from the held key
		    int throttle = GameResources.CHARACTER_DATA[GameResources.characters[0]][0];
		    int friction = 256;
		    int turn = 0;
		    // Each key is tested in its own switch, so any single held key can set throttle, friction
		    // and turn together. Keys 7 and 9 set all three.
		    if (keyHeld)
		    {
			switch (heldKey)
			{
			case -59:
			case KEY_NUM5:
			    engine.karts[0].usePowerUp();
			    break;
			}
			switch (heldKey)
			{
			case -60:
			case KEY_NUM8:
			    throttle = 0;
			    friction = 192;
			    break;
			}
			switch (heldKey)
			{
			case -62:
			case KEY_NUM6:
			    turn = 16;
			    break;
			}
			switch (heldKey)
			{
			case -61:
			case KEY_NUM4:
			    turn = -16;
			    break;
			}
			switch (heldKey)
			{
			case KEY_NUM7:
			    throttle = 0;
			    friction = 240;
			    turn = -16;
			    break;
			}
			switch (heldKey)
			{
			case KEY_NUM9:
			    throttle = 0;
			    friction = 240;
			    turn = 16;
			    break;
			}

		    }                  
			// Start countdown: signals at frames 0, 5 and 10, with a longer one at 15. Only from
			// frame 16 do the karts move and the clocks run. soundOn gates the melodies and
			// vibrationOn the vibrator.
			if (flashTimer == 0)
			{
			    if (GameResources.soundOn) { engine.beepMelody.play(); }
			    if (GameResources.vibrationOn) { Vibrator.triggerVibrator(25); }
			}
			if (flashTimer == 5)
			{
			    if (GameResources.soundOn) { engine.beepMelody.play(); }
			    if (GameResources.vibrationOn) { Vibrator.triggerVibrator(25); }
			}
			if (flashTimer == 10)
			{
			    if (GameResources.soundOn) { engine.beepMelody.play(); }
			    if (GameResources.vibrationOn) { Vibrator.triggerVibrator(25); }
			}
			if (flashTimer == 15)
			{
			    if (GameResources.soundOn) { engine.fanfareMelody.play(); }
			    if (GameResources.vibrationOn) { Vibrator.triggerVibrator(50); }
			}
			if (flashTimer > 15)
			{

			  engine.karts[0].update(throttle, friction, turn);
                          engine.karts[1].update(GameResources.CHARACTER_DATA[GameResources.characters[1]][3], 256, 0);
                          engine.karts[2].update(GameResources.CHARACTER_DATA[GameResources.characters[2]][3], 256, 0);
                          engine.karts[3].update(GameResources.CHARACTER_DATA[GameResources.characters[3]][3], 256, 0);
			  engine.totalTime += 200;
			  engine.raceTime += 200;
			}

		    // Update the game elements
		    engine.update();

		    // Once four ranks are in, finishCount goes up each frame; reaching 10 ends the race with
		    // state 5.
		    if (engine.finishCount >= 4)
		    {
			// Display the results:
			engine.finishCount++;
			if (engine.finishCount >= 10)
			{
			    nextState = 5;
			}
		    }
                        flashTimer++;
			needsRepaint = true;
			repaint();
			serviceRepaints();
                    

		}
		else pausedFrames++;

		// Update the frame rate
		long lastTime = startTime;
		long currentTime = System.currentTimeMillis();
		// Measures only the time since the end of the previous sleep, so a 40 ms update gives 25.
		if (lastTime != currentTime) GameResources.fps = (1000 / (int)(currentTime - lastTime));

                // Sleep approximately until the start of the next frame
                try {
                    // When a frame overruns, the schedule restarts 200 ms from now instead of
                    // rushing to catch up on lost frames.
                    if(frameTimer > currentTime){
                        synchronized(this) {
                            Thread.sleep(frameTimer - currentTime);
                            frameTimer += 200;
                        }
                    }else{
                        Thread.yield();
                        frameTimer = currentTime + 200;
                    }
		} catch(InterruptedException ie) { }
		startTime = System.currentTimeMillis();

		// Update key releases
		if (keyReleasedFlag)
		{
		    keyReleasedFlag = false;
		    keyHeld = false;
		    continue;
		}
		// Update the held key count
		if (keyHeld) holdFrames++;
	    }
	}
	repaint();

       // Record a new best time unless the race was quit
       if ((nextState != 7) && (engine.fastestLap < GameResources.bestTimes[GameResources.stage]))
	{
	    GameResources.bestNames[GameResources.stage] = GameResources.playerName;
	    GameResources.bestTimes[GameResources.stage] = engine.fastestLap;
	    GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
 	    GameResources.returnState = nextState;
	    nextState = 6;
	}
	return nextState;
    }

    public void quit()
    {
	nextState = 7;
    }

    protected void keyPressed(int keyCode)
    {
	// These codes pause instead of steering. The run loop opens the menu on its next pass.
	if (keyCode == -1 || keyCode == -4 || keyCode == -11 || keyCode == -12)
	{
	    // Pause keys
	    pauseRequested = true;
	    return;
	}
	keyHeld = true;
	keyReleasedFlag = false;
	heldKey = keyCode;
	holdFrames = 0;
    }

    protected void keyReleased(int keyCode)
    {
	keyReleasedFlag = true;
    }

    protected void showNotify()
    {
	// Called when the canvas is shown
	System.out.println("showNotify");
	visible = true;
    }

    protected void hideNotify()
    {
	// Called when the canvas is hidden
	System.out.println("hideNotify");
	visible = false;
    }

    // Command listener methods
    public void commandAction(Command command, Displayable d)
    {
	if (d == mainMenu)
	{
	    // Main menu
	    if (command == backCommand)
	    {
		// Return to the screen
		menuOpen = false;
		// The run loop sees this flag, shows the canvas again and unpauses.
		returnToMenu = true;
		return;
	    }
	    switch(mainMenu.getSelectedIndex())
	    {
	    case 0:
		// Options:
		optionsMenu = new List(GameResources.getText(GameResources.TEXT_OPTION_HEADER), List.IMPLICIT);
		optionsMenu.append(GameResources.getText(GameResources.TEXT_OPTION_INSTRUCTIONS), null);
		optionsMenu.append(GameResources.getText(GameResources.soundOn ? GameResources.TEXT_SOUND_ON : GameResources.TEXT_SOUND_OFF), null);
		optionsMenu.append(GameResources.getText(GameResources.vibrationOn ? GameResources.TEXT_VIBRATION_ON : GameResources.TEXT_VIBRATION_OFF), null);
		optionsMenu.append(GameResources.getText(GameResources.TEXT_ABOUT), null);
		optionsMenu.addCommand(backCommand);
		optionsMenu.setCommandListener(this);
		GameResources.display.setCurrent(optionsMenu);
		return;
	case 1:
		// Leave the race:
		menuOpen = false;
		// Ends the run loop on its next check.
		nextState = 1;
		GameResources.display.setCurrent(this);
		return;
	    }
	    return;
	}
	if (d == helpForm)
	{
	    // Info screen
	    if (command == backCommand)
	    {
		GameResources.display.setCurrent(optionsMenu);
		// Help and about forms are rebuilt on every visit and dropped on leaving.
		helpForm = null;
		return;
	    }
	    return;
	}
	if (d == aboutForm)
	{
	    // Info screen
	    if (command == backCommand)
	    {
		GameResources.display.setCurrent(optionsMenu);
		aboutForm = null;
		return;
	    }
	    return;
	}
	if (d == optionsMenu)
	{
	    // Options:
	    if (command == backCommand)
	    {
		GameResources.display.setCurrent(mainMenu);
		optionsMenu = null;
		return;
	    }

	    switch (optionsMenu.getSelectedIndex())
	    {
	    case 0:
		// Help:
		helpForm = new Form(GameResources.getText(GameResources.TEXT_INSTRUCTIONS_HEADER));
		// If an icon fails to load, the form keeps whatever was appended before the failure.
		try
		{
                        helpForm.append(GameResources.getText(GameResources.TEXT_OPTION_INST_1) + "\n");
                        helpForm.append(Image.createImage("/turbo.png"));
                        helpForm.append("  " + GameResources.getText(GameResources.TEXT_OPTION_INST_TURBO) + "\n");
                        helpForm.append(Image.createImage("/gum.png"));
                        helpForm.append("  " + GameResources.getText(GameResources.TEXT_OPTION_INST_GUM) + "\n");
                        helpForm.append(Image.createImage("/egg.png"));
                        helpForm.append("  " + GameResources.getText(GameResources.TEXT_OPTION_INST_EGG) + "\n\n");
                        helpForm.append(GameResources.getText(GameResources.TEXT_OPTION_INST_2));
		}
		catch (Exception e) { }
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		GameResources.display.setCurrent(helpForm);
		return;
	    case 1:
		// Toggle sound
		GameResources.soundOn = !GameResources.soundOn;
		optionsMenu.set(1, GameResources.getText(GameResources.soundOn ? GameResources.TEXT_SOUND_ON : GameResources.TEXT_SOUND_OFF), null);
		GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
		return;
	    case 2:
		// Toggle vibration
		GameResources.vibrationOn = !GameResources.vibrationOn;
		optionsMenu.set(2, GameResources.getText(GameResources.vibrationOn ? GameResources.TEXT_VIBRATION_ON : GameResources.TEXT_VIBRATION_OFF), null);
		GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
		return;
	    
	    case 3:
		// About:
		aboutForm = new Form(GameResources.getText(GameResources.TEXT_ABOUT));
		aboutForm.append(new StringItem("", GameResources.getText(GameResources.TEXT_ABOUT_DESC)));
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		GameResources.display.setCurrent(aboutForm);
		return;
	    }
	    return;
	}
    }
}
