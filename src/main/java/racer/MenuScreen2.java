/*
 * Shows a splash sequence on a canvas, then hands control to standard LCDUI menus and returns the
 * player's choice from run. start builds the main menu and loads the publisher image. run counts
 * frames while the canvas is visible, switches to a second logo at frame 25 and shows the main
 * menu at frame 50. Menu commands arrive on the event thread through commandAction, which sets
 * result; run polls that volatile field and returns 4 to start a race (with GameResources.gameMode
 * set) or 7 to exit. Option toggles are saved at once, and stop drops every screen and image.
 */
package racer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class MenuScreen2 extends GameScreen implements CommandListener{
    private Image logo=null;
    /**
     * Written by showNotify and hideNotify on the event thread. run only counts frames while it is
     * true, so the splash timing pauses when the canvas is hidden.
     */
    private volatile boolean visible = false;
    private boolean canSkip;

    /**
     * Frames are counted from 1 and each includes a 100 ms sleep while a logo is held. The second
     * logo therefore appears after about 24 sleeps, and the menu after 25 more.
     */
    static final int LOGO_FRAMES = 25;
    static final int MENU_DELAY_FRAMES = 50;

    private int frameCount=0;

    /**
     * -1 while the screen runs, 4 to start a race, 7 to exit.
     */
    private volatile int result;

    private Command backCommand;
    private List mainMenu;
    private List optionsMenu;
    private Form helpForm;
    private Form creditsForm;

    public void start(){

        // Reset so that run's loop waits again on a fresh start.
        result=-1;

        backCommand=new Command(GameResources.getText(GameResources.TEXT_BACK),Command.BACK,2);

        mainMenu=new List(GameResources.getText(GameResources.TEXT_TITLE),Choice.IMPLICIT);
        mainMenu.append(GameResources.getText(GameResources.TEXT_GP),null);
        mainMenu.append(GameResources.getText(GameResources.TEXT_TT),null);
        mainMenu.append(GameResources.getText(GameResources.TEXT_MAIN_MENU_OPTIONS),null);
        mainMenu.append(GameResources.getText(GameResources.TEXT_MAIN_MENU_EXIT),null);
        mainMenu.setCommandListener(this);

        canSkip=false;

        System.gc();
        
        try{
            logo=Image.createImage("/publisher.png");
        }catch(Exception e){
            System.out.println("Excp " + e);
        }
        
        System.gc();
    }

    public void stop(){
        logo = null;

        backCommand = null;
        mainMenu = null;
        optionsMenu = null;
        helpForm = null;
        creditsForm = null;        

        System.gc();
    }

    public void paint(Graphics graphics){

        // Draws only while no choice is made and a logo image is held. The white fill covers the
        // full width for clipHeight rows, and the image is centred on the whole canvas.
        if(result == -1 && logo != null){
            graphics.setClip(0,0,GameResources.clipWidth,GameResources.clipHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,getWidth(),GameResources.clipHeight);
            graphics.setColor(0x000000);
            graphics.drawImage(logo,(getWidth()-logo.getWidth()) >> 1,(getHeight()-logo.getHeight()) >> 1,Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Only these three key codes skip the splash, and only after frame 25 sets canSkip.
     */
    protected void keyPressed(int keyCode){
        switch(keyCode){
            case 9:
            case 10:
            case 11:
                if(canSkip){
                    logo=null;
                    GameResources.display.setCurrent(mainMenu);
                }
                break;
        }
    }

    public int run(){
        frameCount=1;

        while(result == -1){
            if(visible){

                // Painting and the sleep happen only while a logo is held. If an image failed to
                // load, frames advance without delay.
                if(logo != null){
                    repaint();
                    serviceRepaints();
                }

                try{
                    if(logo!=null)
                        Thread.sleep(100);
                }catch(Exception e){}//SKIP

                frameCount++;
                // If the second image fails to load, logo stays null, so nothing is painted and
                // frames run on to 50 without sleeping.
                if(frameCount == LOGO_FRAMES){
                    canSkip=true;
                    try{

                        logo=null;
                        logo=Image.createImage("/logo.png");

                    }catch(Exception e){}//SKIP
                }else if(frameCount == MENU_DELAY_FRAMES){
                    // frameCount keeps rising past 50, so this equality fires only once.
                    logo=null;
                    GameResources.display.setCurrent(mainMenu);
                }
            }
        }

        // paint draws nothing once result is set, so this refresh leaves no logo on the canvas.
        repaint();

        return result;
    }

    public void quit(){
        result=7;
    }

    public void commandAction(Command cmd,Displayable displayable){
        if(displayable == mainMenu){
            if(cmd == backCommand){
                GameResources.display.setCurrent(this);
                return;
            }
            // List order: 0 and 1 start a race in game mode 0 or 1, 2 opens options, and 3 exits.
            switch(((List)displayable).getSelectedIndex()){
                case 0:
                    // Setting result and showing the canvas again lets run's loop end and return
                    // 4.
                    result=4;
                    GameResources.gameMode=0;                    
                    GameResources.display.setCurrent(this);
                    break;
                case 1:
                    result=4;
                    GameResources.gameMode=1;                    
                    GameResources.display.setCurrent(this);
                    break;
                case 2:
                    // Rebuilt on every entry, so the labels match the current sound and vibration
                    // state.
                    optionsMenu=new List(GameResources.getText(GameResources.TEXT_OPTION_HEADER),Choice.IMPLICIT);
                    optionsMenu.append(GameResources.getText(GameResources.TEXT_OPTION_INSTRUCTIONS),null);
                    optionsMenu.append(GameResources.getText(GameResources.soundOn ? GameResources.TEXT_SOUND_ON : GameResources.TEXT_SOUND_OFF),null);
                    optionsMenu.append(GameResources.getText(GameResources.vibrationOn ? GameResources.TEXT_VIBRATION_ON : GameResources.TEXT_VIBRATION_OFF),null);
                    optionsMenu.append(GameResources.getText(GameResources.TEXT_ABOUT),null);
                    optionsMenu.addCommand(backCommand);
                    optionsMenu.setCommandListener(this);
                    GameResources.display.setCurrent(optionsMenu);
                    break;
                case 3:
                    result=7;
                    GameResources.display.setCurrent(this);
                    break;
            }
        }else if(displayable == optionsMenu){
            // Returning to the main menu drops the options list, which is rebuilt on the next
            // entry.
            if(cmd == backCommand){
                GameResources.display.setCurrent(mainMenu);
                optionsMenu  = null;
                return;
            }
            int selected=optionsMenu.getSelectedIndex();
            switch(selected){

                case 0:
                    helpForm=new Form(GameResources.getText(GameResources.TEXT_INSTRUCTIONS_HEADER));
                    try{
                        helpForm.append(GameResources.getText(GameResources.TEXT_OPTION_INST_1) + "\n");
                        helpForm.append(Image.createImage("/turbo.png"));
                        helpForm.append("" + GameResources.getText(GameResources.TEXT_OPTION_INST_TURBO) + "\n");
                        helpForm.append(Image.createImage("/gum.png"));
                        helpForm.append("" + GameResources.getText(GameResources.TEXT_OPTION_INST_GUM) + "\n");
                        helpForm.append(Image.createImage("/egg.png"));
                        helpForm.append("" + GameResources.getText(GameResources.TEXT_OPTION_INST_EGG) + "\n\n");
                        helpForm.append(GameResources.getText(GameResources.TEXT_OPTION_INST_2));
                    }catch(Exception e){}//SKIP
                    helpForm.addCommand(backCommand);
                    helpForm.setCommandListener(this);
                    GameResources.display.setCurrent(helpForm);
                    break;
                case 1:
                    // Flips the flag, relabels the same list entry in place, and saves to the
                    // record store at once.
                    GameResources.soundOn=!GameResources.soundOn;
                    optionsMenu.set(selected,GameResources.getText(GameResources.soundOn ? GameResources.TEXT_SOUND_ON : GameResources.TEXT_SOUND_OFF),null);
                    GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
                    break;
                case 2:
                    GameResources.vibrationOn=!GameResources.vibrationOn;
                    optionsMenu.set(selected,GameResources.getText(GameResources.vibrationOn ? GameResources.TEXT_VIBRATION_ON : GameResources.TEXT_VIBRATION_OFF),null);
                    GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
                    break;                    
                case 3:
                    creditsForm=new Form(GameResources.getText(GameResources.TEXT_ABOUT));
                    creditsForm.append(new StringItem("",GameResources.getText(GameResources.TEXT_ABOUT_DESC)));
                    creditsForm.addCommand(backCommand);
                    creditsForm.setCommandListener(this);
                    GameResources.display.setCurrent(creditsForm);
                    break;
            }
        }else if(displayable == creditsForm){
            if(cmd == backCommand){
                // The options list is still referenced here, so back returns to it with its
                // current labels.
                GameResources.display.setCurrent(optionsMenu);
                creditsForm=null;
                return;
            }
        }else if(displayable == helpForm){
            if(cmd == backCommand){
                GameResources.display.setCurrent(optionsMenu);
                helpForm=null;
            }
        }
    }

    protected void showNotify(){
        visible=true;
    }

    protected void hideNotify(){
        visible=false;
    }

}
