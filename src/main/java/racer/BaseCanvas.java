package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Базовый класс Canvas, используемый для создания универсальной системы перехода
 * 
 */
abstract class BaseCanvas extends Canvas {

	/**
	 * Shared fade counter for the blinking prompt. It drops by 8 on every call and wraps to 255
	 * once below 0. From 255 it runs 255, 247, …, 7, then -1, which resets to 255, so one cycle is
	 * 32 frames.
	 */
	private static int blinkLevel = 0x20;
	
	// Из этого класса будут получены экраны

	public abstract void init();

	public abstract void dispose();

	/**
	 * Returns the next state code that Core.run switches on: 1 title, 2 load level, 3 game, 4
	 * character, 5 race result, 6 best time, 7 exit.
	 */
	public abstract int run();

	public abstract void stop();

	// ****************************************************************************/
	protected void verboseLoadingMessage(Graphics g, int x, int y, boolean showInfo) {

		// Отображаем время самого быстрого времени на уровне и т.д.
		Font fontS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		Font fontM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		Font fontB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		Font fontL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setClip(0, 0, Globals.mWidth, Globals.mHeight);

		g.setColor(0x00FFFFFF);
		// y_off is measured with the font already on g when this is called, not with fontS, fontM
		// or fontB. Line spacing therefore depends on the font the caller left set.
		int mWOver2 = this.getWidth() >> 1;
		// Center align
		int y_off = g.getFont().getHeight();

		// 7 line message
		y = (this.getHeight() >> 1) - (y_off << 2);
		g.fillRect(0, 0, this.getWidth(),
				Globals.mHeight);
		g.setColor(0x0000000);
		// mFastestTime and mFastestName are indexed by mGameLevel, so it must be a valid level
		// index here.
		String msgLevelTime = Globals.findString(Globals.TEXT_FASTEST)
				+ " " + Globals.getTimeStr(Globals.mFastestTime[Globals.mGameLevel]);
		String msgLevelHolder = Globals.findString(Globals.TEXT_BY)
				+ " " + Globals.mFastestName[Globals.mGameLevel];
		if (Globals.mMode == Globals.GAMEMODE_GRAND_PRIX) {
			// Calculate position on the screen
			y -= y_off;
			// Draw the level title
			g.setFont(fontB);
			// Level titles are consecutive strings from 29, one per level.
			g.drawString(Globals.findString(Globals.TEXT_LEVEL_0_NAME
					+ Globals.mGameLevel), mWOver2, y, Graphics.HCENTER
					| Graphics.TOP);
			y += fontB.getHeight();
			// Draw selected character
			g.setFont(fontM);
			g.drawString(Globals.findString(Globals.TEXT_CHAR_NAME_0
					+ Globals.mCharacters[0]), mWOver2, y,
					Graphics.HCENTER | Graphics.TOP);

			// Draw the level hint
			y += y_off + 10;
			g.setFont(fontS);
			g.drawString(
					(Globals.mGameLevel < 3) ? Globals
							.findString(Globals.TEXT_THIRD_NEEDED)
							: Globals.findString(Globals.TEXT_FIRST_NEEDED),
					mWOver2, y, Graphics.HCENTER | Graphics.TOP);

			y += y_off;
			// Draw best time
			y += y_off;
			g.drawString(msgLevelTime, mWOver2, y, Graphics.HCENTER
					| Graphics.TOP);
			// Draw best holder
			y += y_off;
			g.drawString(msgLevelHolder, mWOver2, y, Graphics.HCENTER
					| Graphics.TOP);
			y += y_off;
		} else {
			// Draw the level title
			g
					.drawString(Globals.findString(Globals.TEXT_LEVEL_0_NAME
							+ Globals.mGameLevel), mWOver2, y,
							Graphics.HCENTER | Graphics.TOP);
			// Draw selected character
			y += y_off;
			g.drawString(Globals.findString(Globals.TEXT_CHAR_NAME_0
					+ Globals.mCharacters[0]), mWOver2, y,
					Graphics.HCENTER | Graphics.TOP);

			// Draw best time
			y += y_off;
			y += y_off;
			g.drawString(msgLevelTime, mWOver2, y, Graphics.HCENTER
					| Graphics.TOP);
			// Draw best holder
			y += y_off;
			g.drawString(msgLevelHolder, mWOver2, y, Graphics.HCENTER
					| Graphics.TOP);
			y += y_off;
		}
		y += 20;


		if (showInfo) {
			// Save the old color
			int oldColor = g.getColor();

			// Draw the "anykey to continue message" - blinking
			// Clear the background
			g.setColor(0xFFFFFF);
			// Clears from y to the bottom edge so the prompt is redrawn on a fresh background each
			// frame.
			g.fillRect(0, y, this.getWidth(), this.getHeight() - y + 1);

			blinkLevel -= 8;
			if (blinkLevel < 0) {
				blinkLevel = 255;
			}
			g.setColor(blinkLevel, blinkLevel, blinkLevel);
			g.setFont(fontL);
			// Puts the two prompt lines just above the bottom edge, 3 px up, whatever y the text
			// above reached.
			y = this.getHeight() - (y_off + y_off) - 3;
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_PLAY), mWOver2,
					y, Graphics.HCENTER | Graphics.TOP);
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_PLAY_2), mWOver2, y
					+ y_off, Graphics.HCENTER | Graphics.TOP);

			// Restore color
			g.setColor(oldColor);
		}
		System.gc();
	}
}
