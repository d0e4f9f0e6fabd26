/*
 * Defines the lifecycle each game canvas screen implements (start, run returning an int, quit,
 * stop) and draws a stage info panel shared by those screens. drawHud erases the screen to white
 * and centres black text: the stage name, the player's character, a goal line in game mode 0 only,
 * and the stage's best time and its holder. When ready is true it also draws a two-line prompt at
 * the bottom. The prompt's gray level changes on each such call. All strings and record data come
 * from GameResources and are indexed by the current stage.
 */
package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract class GameScreen extends Canvas
{
    public abstract void start();
    public abstract void stop();
    public abstract int run();
    public abstract void quit();

    /**
     * Gray level of the prompt text, from 0 (black) to 255 (white). It is static, so the fade
     * cycle carries over between screens and calls.
     */
    private static int flashLevel = 32;

    protected void drawHud(Graphics g, int loaded, int total, boolean ready)
    {
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // The clip is reset to the full screen size kept in GameResources, so clipping left by an
        // earlier draw cannot cut the panel.
        g.setClip(0, 0, GameResources.clipWidth, GameResources.clipHeight);
        g.setColor (0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), GameResources.clipHeight);
        g.setColor(0x000000);

        // Write the race info
        int gap = this.getWidth() >> 1;
        int smallHeight = smallFont.getHeight();
        int mediumHeight = mediumFont.getHeight();
        int boldHeight = boldFont.getHeight();
        int ypos = 0;

        // Both strings are built before the branch because both layouts draw them. stage must be a
        // valid index into both bestTimes and bestNames.
        String timeStr = GameResources.getText(GameResources.TEXT_FASTEST) + " " + GameResources.formatTime(GameResources.bestTimes[GameResources.stage]);
        String holderStr = GameResources.getText(GameResources.TEXT_BY) + " " + GameResources.bestNames[GameResources.stage];

        // Game mode 0 adds one more line, which uses text 28 for stages below 3 and text 27
        // otherwise.
        if(GameResources.gameMode==0)
        {
            g.setFont (boldFont);
            // Stage names are consecutive text ids starting at TEXT_LEVEL_0_NAME, so stage 2 reads
            // TEXT_LEVEL_0_NAME + 2. Character names work the same way from the player's entry
            // characters[0].
            g.drawString(GameResources.getText(GameResources.TEXT_LEVEL_0_NAME + GameResources.stage), gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos = ypos + boldHeight;

            g.drawString(GameResources.getText(GameResources.TEXT_CHAR_NAME_0 + GameResources.characters[0]), gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos = ypos + boldHeight;
            g.setFont(mediumFont);
            g.drawString(GameResources.stage < 3 ? GameResources.getText(GameResources.TEXT_THIRD_NEEDED) : GameResources.getText(GameResources.TEXT_FIRST_NEEDED), gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos = ypos + mediumHeight;

            g.drawString(timeStr, gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos = ypos + mediumHeight;

            g.drawString(holderStr, gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos = ypos + mediumHeight;
        }
        else
        {
            g.setFont(boldFont);
            g.drawString(GameResources.getText(GameResources.TEXT_LEVEL_0_NAME + GameResources.stage), gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos =  ypos + boldHeight;
            g.drawString(GameResources.getText(GameResources.TEXT_CHAR_NAME_0 + GameResources.characters[0]), gap, ypos, Graphics.TOP | Graphics.HCENTER);
            // Two extra pixels separate the bold lines from the medium lines in this layout only.
            ypos =  ypos + (boldHeight +2);
            g.setFont(mediumFont);
            g.drawString(timeStr, gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos =  ypos + (mediumHeight);
            g.drawString(holderStr, gap, ypos, Graphics.TOP | Graphics.HCENTER);
            ypos =  ypos + (mediumHeight);
        }
        // Prompt the user
        ypos += 20;
        if(ready)
        {
            int oldColor = g.getColor();
            g.setColor(0xFFFFFF);
            // Clears from the end of the info text to the bottom edge, so the previous shade of
            // the prompt is erased before it is redrawn.
            g.fillRect(0, ypos, this.getWidth(), (this.getHeight() - ypos) + 1);
            // Fades by 16 per draw once ready and wraps below 0 to 255: 32, 16, 0, then 255, 239 and
            // so on.
            flashLevel -= 16;
            if(flashLevel < 0) flashLevel = 255;

            g.setColor(flashLevel, flashLevel, flashLevel);
            g.setFont(smallFont);
            // The prompt sits flush with the bottom, whatever ypos is. On a 160-pixel-high screen
            // with 14-pixel small text, the two lines start at y 132 and 146.
            int y = this.getHeight() - (smallHeight << 1);
            g.drawString(GameResources.getText(GameResources.TEXT_PRESS_TO_PLAY), gap, y, Graphics.TOP | Graphics.HCENTER);
            y +=  smallHeight;
            g.drawString(GameResources.getText(GameResources.TEXT_PRESS_TO_PLAY_2), gap, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(oldColor);
        }
       

	System.gc();
     }
}
