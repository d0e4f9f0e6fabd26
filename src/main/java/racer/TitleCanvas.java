/*
 * Runs the game's opening sequence and main menu. run() loops on the caller's thread, and
 * showNotify/hideNotify decide whether it ticks: it paints the publisher image, swaps to the logo
 * at PUBLISHER_WAIT ticks and hands the display to the main menu list at TITLE_WAIT ticks. The
 * menu, options, help and about screens are LCDUI lists and forms whose commands all come back to
 * commandAction, which either moves between them or sets resultCode. resultCode and visible are
 * volatile because UI callbacks write them while the run loop reads them. The loop ends once
 * resultCode leaves -1 and returns it as the next game state, so init must precede run and dispose
 * releases the screens afterwards.
 */
package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/*****************************************************************************
 * TitleCanvas
 *****************************************************************************/
public class TitleCanvas extends BaseCanvas implements CommandListener {
    /**
     * Tick counts for the splash timeline. When both images load, each tick sleeps about 100 ms,
     * so the publisher image shows for ticks 1 to 24 (roughly 2.4 seconds) and the logo until tick
     * 50.
     */
    static final int PUBLISHER_WAIT = 25;
    static final int TITLE_WAIT     = 50;

    // Commands
    private Command okCommand;
    private Command backCommand;

    // Lists
    private List mainMenu;
    private List optionsList;
    
    // Forms
    private Form helpForm;
    private Form infoForm;

    // Image
    private Image image = null;
    
    // Work variables
    private int ticks = 0;
    /**
     * -1 means the title screens are still active; any other value ends run() and is returned to
     * its caller.
     */
    private volatile int resultCode;
    /**
     * Set by showNotify/hideNotify; run() only advances ticks while the canvas is shown, so the
     * splash timer pauses while another screen covers it.
     */
    private volatile boolean visible = false;
    /**
     * Becomes true at PUBLISHER_WAIT; until then keyPressed ignores A/B/C, so the publisher image
     * cannot be skipped.
     */
    private boolean skippable;

    /*************************************************************************
     * init
     *************************************************************************/
    public void init() {
        // Reset first so that run() loops again each time the canvas is initialised.
        resultCode     = -1;
        okCommand      = new Command(Globals.findString(Globals.TEXT_SELECT), Command.OK, 1);
        backCommand    = new Command(Globals.findString(Globals.TEXT_BACK), Command.BACK, 2);
        // IMPLICIT list, so picking an entry fires a select command into commandAction, as
        // okCommand does; the order of the four appends fixes the indices 0 to 3 matched there.
        mainMenu       = new List(Globals.findString(Globals.TEXT_TITLE), List.IMPLICIT);
        mainMenu.append(Globals.findString(Globals.TEXT_GP), null);
        mainMenu.append(Globals.findString(Globals.TEXT_TT), null);
        mainMenu.append(Globals.findString(Globals.TEXT_MAIN_MENU_OPTIONS), null);
        mainMenu.append(Globals.findString(Globals.TEXT_MAIN_MENU_EXIT), null);
        mainMenu.addCommand(okCommand);
        mainMenu.setCommandListener(this);
        skippable = false;
        // Collect before and after decoding the image to leave heap for the bitmap; a failed load
        // leaves image null, so paint draws nothing and run yields instead of sleeping.
        System.gc();
        try {
            image = Image.createImage("/publisher.png");
        } catch (Exception e) {
            System.out.println("Excp " + e);
        }
        System.gc();
    }

    /*************************************************************************
     * dispose
     *************************************************************************/
    public void dispose() {
        // Drops references so the images and screens can be reclaimed; commandAction and run
        // dereference these fields, so init must run again before the canvas is reused.
        image = null;
        backCommand = null;
        okCommand   = null;
        mainMenu    = null;
        optionsList = null;
        helpForm    = null;
        infoForm    = null;
        System.gc();
    }

    /*************************************************************************
     * paint
     *************************************************************************/
    public void paint(Graphics g) {
        // Only the splash pages are drawn; once resultCode is set, or image is cleared, the canvas
        // paints nothing.
        if (resultCode == -1) {
            //******************************************************************
            // Draw the publisher/title pages
            //******************************************************************
            if (image != null) {
                // Clear to white, then centre the image horizontally in the canvas and vertically
                // within 160 pixels; e.g. a 100-wide image on a 176-wide canvas goes at x = (176 -
                // 100) >> 1 = 38.
                g.setClip(0, 0, Globals.mWidth, Globals.mHeight);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), Globals.mHeight);
                g.setColor(0x000000);
                g.drawImage(image, (getWidth() - image.getWidth()) >> 1, (160 - image.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /*************************************************************************
     * keyPressed
     *************************************************************************/
    protected void keyPressed(int keyCode) {
        // Game keys A to C jump straight to the main menu once skippable. Clearing image stops run
        // from repainting, and showing the menu hides the canvas, so ticks stop counting before
        // TITLE_WAIT.
        switch (getGameAction(keyCode)) {
            case GAME_A:
            case GAME_B:
            case GAME_C:
                if (skippable) {
                    image = null;
                    Globals.mDisplay.setCurrent(mainMenu);
                }
                break;
        }
    }

    /*************************************************************************
     * run
     *************************************************************************/
    public int run() {
        // The loop polls resultCode, which commandAction or stop set from other threads; while the
        // canvas is hidden the body is skipped and the loop only re-checks that value.
        ticks = 1;
        while (resultCode == -1) {
            if (visible) {
                if (image != null) {
                    // serviceRepaints blocks until paint has run, so each tick draws one frame
                    // before it sleeps.
                    repaint();
                    serviceRepaints();
                }
                try {
                    if (image != null) {
                        Thread.sleep(100);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception e) { }
                ticks++;
            
                //**************************************************************
                // Goto title
                //**************************************************************
                if (ticks == PUBLISHER_WAIT) {
                    // Switch to the logo and allow skipping; if logo.png fails to load, image
                    // stays null and the rest of the wait passes with yields rather than 100 ms
                    // sleeps.
                    skippable = true;
                    try {
                        image = null;
                        image = Image.createImage("/logo.png");
                    } catch (Exception e) { }
                } else if (ticks == TITLE_WAIT) {
                    // Hand over to the main menu; the canvas becomes hidden, which pauses tick
                    // counting until a choice brings it back.
                    image = null;
                    Globals.mDisplay.setCurrent(mainMenu);
                }
                
            }
        }
        // Final repaint once resultCode is set; paint then draws nothing.
        repaint();
        return resultCode;
    }

    /*************************************************************************
     * stop
     *************************************************************************/
    public void stop() {
        // Any value other than -1 ends run(); this one makes the game exit.
        resultCode = Globals.GAMESTATE_EXIT; // terminate
    }

    /*************************************************************************
     * commandAction
     *************************************************************************/
    public void commandAction(Command c, Displayable d) {
        //**********************************************************************
        // Main Menu
        //**********************************************************************
        if (d == mainMenu) {
            if (c == backCommand) {
                Globals.mDisplay.setCurrent(this);
                return;
            } else {
                // Indices follow the appends in init. Race choices set the mode and a result, then
                // bring this canvas back onto the screen while run() sees resultCode and returns.
                switch (mainMenu.getSelectedIndex()) {
                    case 0: // Championship
                        resultCode = Globals.GAMESTATE_CHAR;
                        Globals.mMode = Globals.GAMEMODE_GRAND_PRIX;
                        Globals.mDisplay.setCurrent(this);
                        break;
                    case 1: // Quick Race
                        resultCode = Globals.GAMESTATE_CHAR;
                        Globals.mMode = Globals.GAMEMODE_TIME_TRIAL;
                        Globals.mDisplay.setCurrent(this);
                        break;
                    case 2: // Options
                        // The options list is rebuilt each time it opens and dropped on back. It
                        // shares the okCommand and backCommand objects with the other screens, and
                        // commandAction compares those by identity.
                        optionsList = new List(Globals.findString(Globals.TEXT_OPTION_HEADER), List.IMPLICIT);
                        optionsList.append(Globals.findString(Globals.TEXT_OPTION_INSTRUCTIONS), null); // Help
                        optionsList.append(Globals.findString(Globals.TEXT_ABOUT), null); // Credits
                        optionsList.addCommand(backCommand);
                        optionsList.addCommand(okCommand);
                        optionsList.setCommandListener(this);
                        Globals.mDisplay.setCurrent(optionsList);
                        break;
                    case 3: // Exit
                        resultCode = Globals.GAMESTATE_EXIT;
                        Globals.mDisplay.setCurrent(this);
                        break;
                }
            }

        //**********************************************************************
        // Options List
        //**********************************************************************
        } else if (d == optionsList) {
            if (c == backCommand) {
                Globals.mDisplay.setCurrent(mainMenu);
                optionsList = null;
                return;
            } else {
                // Index 0 is help and 1 is about, following the appends made when the list was
                // built.
                int index = optionsList.getSelectedIndex();
                switch (index) {
                    case 0: // Help
                        // Interleaves three item images with their captions; if any image fails to
                        // load, the form keeps only what was appended before the exception.
                        helpForm = new Form(Globals.findString(Globals.TEXT_INSTRUCTIONS_HEADER));
                        try {
                            helpForm.append(Globals.findString(Globals.TEXT_OPTION_INST_1) + "\n");
                            helpForm.append(Image.createImage("/turbo.png"));
                            helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_TURBO) + "\n");
                            helpForm.append(Image.createImage("/gum.png"));
                            helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_GUM) + "\n");
                            helpForm.append(Image.createImage("/egg.png"));
                            helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_EGG) + "\n\n");
                            helpForm.append(Globals.findString(Globals.TEXT_OPTION_INST_2));
                        } catch (Exception e) { }
                        helpForm.addCommand(backCommand);
                        helpForm.setCommandListener(this);
                        Globals.mDisplay.setCurrent(helpForm);
                        break;
                    case 199: // Toggle
                        Globals.mSound = !Globals.mSound;
                        optionsList.set(index, Globals.findString(Globals.mSound ? Globals.TEXT_SOUND_ON : Globals.TEXT_SOUND_OFF), null);
                        Globals.writeStorage(Globals.mStorageName);
                        break;
                    case 299: // Credits
                    case 1: // Credits
                        infoForm = new Form(Globals.findString(Globals.TEXT_ABOUT));
                        infoForm.append(new StringItem("", Globals.findString(Globals.TEXT_ABOUT_DESC)));
                        infoForm.addCommand(backCommand);
                        infoForm.setCommandListener(this);
                        Globals.mDisplay.setCurrent(infoForm);
                        break;
                }
            }
            
        //**********************************************************************
        // Info Widget
        //**********************************************************************
        } else if (d == infoForm) {
            if (c == backCommand) {
                // Returning from about goes back to the options list, which is still held, and
                // releases the form.
                Globals.mDisplay.setCurrent(optionsList);
                infoForm = null;
                return;
            }
            
        //**********************************************************************
        // Help Widget
        //**********************************************************************
        } else if (d == helpForm) {
            if (c == backCommand) {
                // Returning from help mirrors the about case, showing the options list again and
                // dropping the help form.
                Globals.mDisplay.setCurrent(optionsList);
                helpForm = null;
                return;
            }
        }
    }

    /*************************************************************************
     * showNotify
     *************************************************************************/
    protected void showNotify() {
        visible = true;
    }

    /*************************************************************************
     * hideNotify
     *************************************************************************/
    protected void hideNotify() {
        visible = false;
    }

}
