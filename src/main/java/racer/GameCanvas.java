/*
 * Runs one race on a canvas and hands the next game state back to its caller. init sets up the
 * world and the in-race menu, and run then loops on a fixed 166 ms tick until state leaves -1. On
 * each tick it turns the held key into throttle, friction and steering for the player kart,
 * advances the other three karts, updates the world and repaints. Key and command callbacks arrive
 * on the UI thread and share the key fields and the volatile state and active flags with that
 * loop. After the race a better fastest lap is saved and sends the game to the best-time state.
 */
package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class GameCanvas extends BaseCanvas implements CommandListener {
    private Command backCommand;
    private Command okCommand;
    private List mainList;
    private List optionsList;
    private Form helpForm;
    private Form infoForm;
    /**
     * Set to -1 while racing, and run keeps looping only while it stays -1. It is volatile because
     * stop, commandAction and run itself all write it.
     */
    private volatile int state;
    private boolean keyHeld;
    private int keyCode;
    private boolean keyReleased;
    private int holdTime;
    private int startX;
    private int startY;
    private int raceTick;
    /**
     * Written by showNotify and hideNotify. While it is false, run skips the tick body but keeps
     * checking state.
     */
    private volatile boolean active;
    private boolean paused;
    private Image pausedImage;
    /**
     * Counts unpaused ticks since the start. It drives the countdown frames in paint and holds the
     * karts still until it passes 18.
     */
    private int startCounter;
    private int pauseTick;
    public World world;

    public void init() {
        System.gc();
        // -1 is the racing state that run loops on.
        state = -1;
        Globals.mWidth = getWidth();
        Globals.mHeight = 160;
        keyHeld = false;
        keyReleased = false;
        holdTime = 0;
        startX = 256;
        startY = 300;
        world = Globals.GameWorld;
        world.xpos = startX;
        world.ypos = startY;
        paused = false;
        active = true;
        raceTick = 0;
        startCounter = 0;
        pauseTick = 0;
        // Updates the world once so the first paint shows the start position before run begins.
        world.update();

        try {
            // If loading fails, pausedImage stays null and paint leaves out the whole overlay.
            pausedImage = Image.createImage("/paused.png");
        } catch (Exception e) {
        }
        backCommand = new Command(Globals.findString(Globals.TEXT_BACK), Command.BACK, 2);
        okCommand = new Command(Globals.findString(Globals.TEXT_SELECT), Command.OK, 1);
        // The same TEXT_MAIN_MENU_OPTIONS string is used for both the list title and its first
        // entry.
        mainList = new List(Globals.findString(Globals.TEXT_MAIN_MENU_OPTIONS), List.IMPLICIT);
        mainList.append(Globals.findString(Globals.TEXT_MAIN_MENU_OPTIONS), null);
        mainList.append(Globals.findString(Globals.TEXT_MAIN_MENU_EXIT), null);
        mainList.addCommand(backCommand);
        mainList.addCommand(okCommand);
        mainList.setCommandListener(this);
    }

    public void dispose() {
        // The world is disposed and dropped before the level resources are released, with a
        // garbage collection between the two steps.
        world.dispose();
        world = null;
        pausedImage = null;
        backCommand = null;
        mainList = null;
        optionsList = null;
        helpForm = null;
        infoForm = null;
        System.gc();
        Globals.mLevelResources.dispose();
        System.gc();
    }

    public void paint(Graphics g) {
        if (state == -1 && world != null) {
            g.setClip(0, 0, Globals.mWidth, Globals.mHeight);
            world.draw(g);
            if (pausedImage != null) {
                // the overlay image is a vertical strip of 24x24 frames
                int xpos = getWidth() - 24 >> 1;
                // Clipping to one 24x24 cell at y 24 means drawing the strip at y = 24 - 24k shows
                // frame k.
                g.setClip(xpos, 24, 24, 24);
                if (paused) {
                    // Makes the paused frame blink, visible on 6 of every 8 paused ticks.
                    if ((pauseTick & 7) < 6) {
                        g.drawImage(pausedImage, xpos, 24, 20);
                    }
                } else if (startCounter < 6) {
                    g.drawImage(pausedImage, xpos, 0, 20);
                } else if (startCounter < 12) {
                    g.drawImage(pausedImage, xpos, -24, 20);
                } else if (startCounter < 18) {
                    g.drawImage(pausedImage, xpos, -48, 20);
                } else if (startCounter < 30) {
                    g.drawImage(pausedImage, xpos, -72, 20);
                } else if (world.fastest_timer > 0) {
                    // The timer goes down once per paint, so frame 5 blinks on 4 of every 8 paints
                    // until it reaches zero.
                    world.fastest_timer--;
                    if ((world.fastest_timer & 7) < 4) {
                        g.drawImage(pausedImage, xpos, -96, 20);
                    }
                }
            }
        }
        g.setClip(0, 0, Globals.mWidth, Globals.mHeight);
        // 16777215 is 0xFFFFFF, which is white.
        g.setColor(16777215);
    }

    public int run() {
        long time1 = System.currentTimeMillis();
        // time2 is the deadline for the end of the current 166 ms tick.
        long time2 = time1 + 166L;
        while (state == -1) {
            if (active) {
                if (!paused) {
                    // The player uses column 0 of the character data as full throttle, and
                    // opponents use column 3. friction 256 is the value passed when no key is held.
                    int throttle = Globals.mCharacterData[Globals.mCharacters[0]][0];
                    // 192 is used for key 8, and 240 for keys 7 and 9, which also steer.
                    int friction = 256;
                    int steer = 0;
                    if (keyHeld) {
                        switch (keyCode) {
                            case -13:
                            case KEY_NUM4: {
                                steer = -16;
                                break;
                            }

                            case -12:
                            case KEY_NUM6: {
                                steer = 16;
                                break;
                            }

                            case -11:
                            case KEY_NUM8: {
                                throttle = 0;
                                friction = 192;
                                break;
                            }

                            case -10:
                            case KEY_NUM5: {
                                world.karts[0].fire();
                                break;
                            }

                            case KEY_NUM7: {
                                throttle = 0;
                                friction = 240;
                                steer = -16;
                                break;
                            }

                            case KEY_NUM9: {
                                throttle = 0;
                                friction = 240;
                                steer = 16;
                                break;
                            }
                        }
                    }
                    // Karts move first on the tick where startCounter is 19, once the countdown
                    // has shown frame 4. Race and lap time only build up from that tick on.
                    if (startCounter > 18) {
                        world.karts[0].frame(throttle, friction, steer);
                        world.karts[1].frame(Globals.mCharacterData[Globals.mCharacters[1]][3], 256, 0);
                        world.karts[2].frame(Globals.mCharacterData[Globals.mCharacters[2]][3], 256, 0);
                        world.karts[3].frame(Globals.mCharacterData[Globals.mCharacters[3]][3], 256, 0);
                        world.time += 166;
                        world.laptime += 166;
                    }
                    world.update();
                    // When finish_position reaches 4, it goes up by one each tick as a delay.
                    // Starting at 4, it hits 10 on the sixth tick, which ends the loop with
                    // GAMESTATE_GP.
                    if( world.finish_position >= 4 ) {
                        world.finish_position = world.finish_position + 1;
                        if( world.finish_position >= 10 ) {
                            state = Globals.GAMESTATE_GP;
                        }
                    }
                    startCounter++;
                } else {
                    pauseTick++;
                }
                repaint();
                serviceRepaints();
                long start_frame = time1;
                long frame = System.currentTimeMillis();
                // time1 is when the last tick ended, so a 200 ms gap gives fps 5. The check keeps
                // a zero gap from causing a division by zero.
                if (start_frame != frame) {
                    Globals.fps = 1000 / (int) (frame - start_frame);
                }
                try {
                    // When ahead of time, it sleeps until the deadline and moves the deadline on
                    // by one period.
                    if (time2 > frame) {
                        synchronized (this) {
                            Thread.sleep(time2 - frame);
                        }
                        time2 = time2 + 166L;
                    } else {
                        Thread.yield();
                        // When behind, it yields and restarts the deadline from now, so late ticks
                        // are not made up in a rapid burst.
                        time2 = frame + 166L;
                    }
                } catch (InterruptedException _ex) {
                }
                time1 = System.currentTimeMillis();
                // The release is handled only after the tick. A key pressed and released inside
                // one tick still acts for that tick.
                if (keyReleased) {
                    keyReleased = false;
                    keyHeld = false;
                } else if (keyHeld) {
                    // holdTime counts whole ticks the key has been held. keyPressed resets it to
                    // 0.
                    holdTime++;
                }
            }

        }
        repaint();
        // Unless state is 7, a fastest lap below the stored time for this level replaces the
        // record and is written to storage. Play then goes to GAMESTATE_BT, with the state that
        // would have followed kept in mSMSReturnState.
        if ((state != 7)) {
            if (world.fastest_lap < Globals.mFastestTime[Globals.mGameLevel]) {
                Globals.mFastestName[Globals.mGameLevel] = Globals.mPlayerName;
                Globals.mFastestTime[Globals.mGameLevel] = world.fastest_lap;
                Globals.writeStorage(Globals.mStorageName);
                Globals.mSMSReturnState = state;
                state = Globals.GAMESTATE_BT;
            }
        }
        return state;
    }

    public void stop() {
        // run sees this at its next loop check and returns after the record check.
        state = Globals.GAMESTATE_EXIT;
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -22:
            case -21:
            case -20:
            case -14:
            {
                // These four codes open the menu and are not recorded as driving input.
                Globals.mDisplay.setCurrent(mainList);
                return;
            }

            default: {
                keyHeld = true;
                keyReleased = false;
                // Only the last pressed key is kept, so a new press replaces the previous steering
                // or throttle key.
                this.keyCode = keyCode;
                holdTime = 0;
                return;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Only marks the release. run clears keyHeld after the current tick.
        keyReleased = true;
    }

    protected void showNotify() {
        active = true;
    }

    protected void hideNotify() {
        // Hiding the canvas, for example when a menu is shown, stops ticks from advancing the
        // race.
        active = false;
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (disp == mainList) {
            if (cmd == backCommand) {
                Globals.mDisplay.setCurrent(this);
                return;
            }
            switch (mainList.getSelectedIndex()) {
                case 0: {
                    // The options list is built again each time it is chosen. Going back drops it.
                    optionsList = new List(Globals.findString(Globals.TEXT_OPTION_HEADER), List.IMPLICIT);
                    optionsList.append(Globals.findString(Globals.TEXT_OPTION_INSTRUCTIONS), null);
                    optionsList.append(Globals.findString(Globals.TEXT_ABOUT), null);
                    optionsList.append(Globals.findString(Globals.TEXT_MAIN_MENU_EXIT), null);
                    optionsList.addCommand(okCommand);
                    optionsList.addCommand(backCommand);
                    optionsList.setCommandListener(this);
                    Globals.mDisplay.setCurrent(optionsList);
                    return;
                }


                case 1: {
                    // Ends the race loop with GAMESTATE_TITLE and shows the canvas again.
                    state = Globals.GAMESTATE_TITLE;
                    Globals.mDisplay.setCurrent(this);
                    return;
                }
            }
        } else if (disp == helpForm) {
            if (cmd == backCommand) {
                Globals.mDisplay.setCurrent(optionsList);
                helpForm = null;
                return;
            }
        } else if (disp == infoForm) {
            if (cmd == backCommand) {
                Globals.mDisplay.setCurrent(optionsList);
                infoForm = null;
                return;
            }
        } else if (disp == optionsList) {
            if (cmd == backCommand) {
                Globals.mDisplay.setCurrent(mainList);
                optionsList = null;
                return;
            }
            // Index 0 opens the instructions, 1 opens the about text and 2 goes to the title.
            switch (optionsList.getSelectedIndex()) {
                case 1999: {
                    Globals.mSound = !Globals.mSound;
                    optionsList.set(optionsList.getSelectedIndex(), Globals.findString(Globals.mSound ? Globals.TEXT_SOUND_ON : Globals.TEXT_SOUND_OFF), null);
                    Globals.writeStorage(Globals.mStorageName);
                    return;
                }
                case 0: {
                    helpForm = new Form(Globals.findString(Globals.TEXT_INSTRUCTIONS_HEADER));
                    // If an image fails to load, the items after it are not appended, but the form
                    // is still shown.
                    try {
                        helpForm.append(Globals.findString(Globals.TEXT_OPTION_INST_1) + "\n");
                        helpForm.append(Image.createImage("/turbo.png"));
                        helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_TURBO) + "\n");
                        helpForm.append(Image.createImage("/gum.png"));
                        helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_GUM) + "\n");
                        helpForm.append(Image.createImage("/egg.png"));
                        helpForm.append("  " + Globals.findString(Globals.TEXT_OPTION_INST_EGG) + "\n\n");
                        helpForm.append(Globals.findString(Globals.TEXT_OPTION_INST_2));
                    } catch (Exception _ex) {
                    }
                    helpForm.addCommand(backCommand);
                    helpForm.setCommandListener(this);
                    Globals.mDisplay.setCurrent(helpForm);
                    return;
                }


                case 1: {
                    infoForm = new Form(Globals.findString(Globals.TEXT_ABOUT));
                    // The empty label leaves only the description text on the form.
                    infoForm.append(new StringItem("", Globals.findString(Globals.TEXT_ABOUT_DESC)));
                    infoForm.addCommand(backCommand);
                    infoForm.setCommandListener(this);
                    Globals.mDisplay.setCurrent(infoForm);
                    return;
                }

                case 2: {
                    state = Globals.GAMESTATE_TITLE;
                    Globals.mDisplay.setCurrent(this);
                    return;
                }
            }
        }
    }
}
