/*
 * Shows the outcome of a finished race and waits for any key. start works out from
 * GameResources.stage and finishPosition whether the race counts as passed, and may raise the
 * saved unlock level. paint draws the matching texts and a flashing prompt, and keyPressed turns
 * the outcome into result. run repaints until result leaves -1 and returns it: 2 after stage
 * advanced, 1 on a failed race or a pass at stage 4, and 7 after quit.
 */
package racer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Decides from stage and finishPosition whether the player goes on, and reports the choice through
 * result.
 */
public class TitleScreen extends GameScreen{
    /**
     * Volatile because keyPressed and quit set it on the event thread while run polls it.
     */
    volatile int result = -1;

    /**
     * hasOptions marks a passed race; unlocked marks that this visit raised the unlock level,
     * which selects the longer message in paint.
     */
    private boolean hasOptions;
    private boolean unlocked;

    public void start(){        
        // Reset on each visit. Stages outside 0..4 leave hasOptions false, so they count as
        // failed.
        result = -1;
        hasOptions = false;
        unlocked = false;
        // Stages 0-2 pass with finishPosition below 3, and stage 3 only with finishPosition 0. At stage 4,
        // finishPosition 0 also raises unlocked, capped at 2. The new value is saved at once, so it
        // persists even if the game is quit on this screen.
        switch (GameResources.stage) {
            case 0:
            case 1:
            case 2:
                if(GameResources.finishPosition<3) {hasOptions = true;return;}
                break;

            case 3:
                if(GameResources.finishPosition==0){hasOptions = true;return;}
                break;

            case 4:
                if(GameResources.finishPosition==0){
                    hasOptions = true;
                    if(GameResources.unlocked < 2){
                        GameResources.unlocked++;
                        GameResources.saveSettings(GameResources.RECORD_STORE_NAME);
                        unlocked = true;
                    }
                }
                break;
        }
    }

    public void stop(){}

    /**
     * Any key ends the screen.
     */
    protected void keyPressed(int keyCode){
        if(!hasOptions){
            result = 1;
        }else{
            if (GameResources.stage == 4) {
                result = 1;
            }else{
                // stage is advanced here before returning 2, so the next race uses the new stage.
                GameResources.stage++;
                result = 2;
            }
        }
    }

    public int run(){
        repaint();
        // Yields instead of sleeping. Each pass repaints, and each repaint advances the fading
        // prompt.
        while(result == -1){
            try{
                repaint();
                serviceRepaints();
                Thread.yield();
            }catch(Exception e){}
        }
        return result;
    }

    public void quit(){
        result = 7;
    }

    public void paint(Graphics graphics){
        if(result == -1){
            Font boldFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD ,Font.SIZE_MEDIUM);
            Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN ,Font.SIZE_MEDIUM);            
            Font smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN ,Font.SIZE_SMALL); 
            
            int regFontHeight = font.getHeight();
            int bigFontHeight = boldFont.getHeight();
            int smallFontHeight = smallFont.getHeight();

            int centerX = getWidth() >> 1;

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,getWidth(),getHeight());
            graphics.setColor(0x000000);
            if(hasOptions){
                if (unlocked) {
                    graphics.setFont(boldFont);
                    graphics.drawString(GameResources.getText(GameResources.TEXT_WELL_DONE),centerX,0, Graphics.TOP | Graphics.HCENTER);
                    // Texts from TEXT_FIRST on are picked by adding finishPosition, so those keys must be
                    // consecutive in lang.loc.
                    graphics.drawString(GameResources.getText(GameResources.TEXT_FIRST + GameResources.finishPosition),centerX,0+bigFontHeight+3, Graphics.TOP | Graphics.HCENTER);
                    graphics.setFont(smallFont);
                    // Three small-font unlock lines are stacked below the bold lines, one font
                    // height apart.
                    graphics.drawString(GameResources.getText(GameResources.TEXT_UNLOCK_0),centerX,0+(bigFontHeight<<1)+3, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(GameResources.getText(GameResources.TEXT_UNLOCK_1),centerX,0+(bigFontHeight<<1)+3+smallFontHeight, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(GameResources.getText(GameResources.TEXT_UNLOCK_2),centerX,0+(bigFontHeight<<1)+3+(smallFontHeight<<1), Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.setFont(boldFont);
                    graphics.drawString(GameResources.getText(GameResources.TEXT_WELL_DONE),centerX,0, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(GameResources.getText(GameResources.TEXT_FIRST + GameResources.finishPosition),centerX,0+(bigFontHeight<<1), Graphics.TOP | Graphics.HCENTER);
                }                
            }else{
                graphics.setFont(boldFont);
                graphics.drawString(GameResources.getText(GameResources.TEXT_YOU_FAILED),centerX,0, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(GameResources.getText(GameResources.TEXT_FIRST+GameResources.finishPosition),centerX,0+(bigFontHeight<<1), Graphics.TOP | Graphics.HCENTER);
                // The hint follows the pass rules in start: stages below 3 need third or better,
                // later stages need first.
                graphics.drawString(
                        GameResources.stage<3 ?
                            GameResources.getText(GameResources.TEXT_THIRD_NEEDED)
                            :GameResources.getText(GameResources.TEXT_FIRST_NEEDED)
                        ,centerX,0+(bigFontHeight<<1)+bigFontHeight, Graphics.TOP | Graphics.HCENTER);
            }

            int oldColor = graphics.getColor();

            // Steps 0x20, 0x10, 0x00, then wraps to 0xFF and falls by 0x10 per paint, keeping the
            // grey level within 0..255.
            fadeIndex-=0x10;
            if(fadeIndex < 0) fadeIndex=0xFF;
            graphics.setColor(fadeIndex,fadeIndex,fadeIndex);
            
            graphics.setFont(smallFont);
            // The prompt takes the last two small-font lines at the bottom of the canvas.
            int base = getHeight()-(smallFontHeight+smallFontHeight);
            graphics.drawString(GameResources.getText(GameResources.TEXT_PRESS_TO_CONTINUE),centerX,base, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(GameResources.getText(GameResources.TEXT_PRESS_TO_CONTINUE_2),centerX,base+smallFontHeight, Graphics.TOP | Graphics.HCENTER);
            // Restores the text colour that was in use before the fading prompt.
            graphics.setColor(oldColor);
        }
    }

    public int getResult(){
        return result;
    }
    /**
     * Static, so the fade phase is shared by all instances and carries over between visits.
     */
    private static int fadeIndex = 0x20;
}
