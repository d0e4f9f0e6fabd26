package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing the fastest time for the current level. Any key except the four directions
 * closes it and returns Globals.mSMSReturnState as the next state.
 */
public class BestTimeCanvas extends BaseCanvas {

	// Переменные и константы для доступа для результата
	volatile int mResult = -1;
	/**
	 * A separate counter from the one in BaseCanvas, so this screen's blink phase does not follow
	 * the loading screen's.
	 */
	private static int blinkLevel = 0x20;

	// ****************************************************************************/
	public void init() {
		mResult = -1;
	}

	// ****************************************************************************/
	public void dispose() {
	}

	// ****************************************************************************/
	protected void keyPressed(int keyCode) {
		// Все коды, кроме этих четырёх, закрывают экран
		int action = getGameAction(keyCode);
		if (action != Canvas.DOWN && action != Canvas.UP
				&& action != Canvas.LEFT && action != Canvas.RIGHT) {
			mResult = Globals.mSMSReturnState;
		}
	}

	// ****************************************************************************/
	public int run() {

		repaint();
		// Ожидаем и перерисуем пока результат не будет установлен
		while (mResult == -1) {
			try {
				repaint();
				serviceRepaints();
				// Отдыхаем, дайте время на другие вещи
				Thread.yield();
			} catch (Exception e) {
			}
		}

		return mResult;
	}

	// ****************************************************************************/
	public void stop() {
		// Выход
		mResult = Globals.GAMESTATE_EXIT;
	}

	// ****************************************************************************/
	public void paint(Graphics g) {
		// Рисуем, только пока результат не выбран
		if (mResult == -1) {
			int y = 5;

			// Отображаем время самого быстрого времени на уровне и т.д.

			int mWOver2 = this.getWidth() >> 1;
			// Center align
			int y_off = g.getFont().getHeight();

			g.setClip(0, 0, Globals.mWidth, Globals.mHeight);

			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, this.getWidth(), Globals.mHeight);
			g.setColor(0x0000000);

			g.drawString(Globals.findString(Globals.TEXT_BEST_1),
					mWOver2, y, Graphics.HCENTER | Graphics.TOP);
			y += y_off + y_off;
			g.drawString(Globals.findString(Globals.TEXT_BEST_2),
					mWOver2, y, Graphics.HCENTER | Graphics.TOP);
			y += y_off;
			g.drawString(Globals.findString(Globals.TEXT_BEST_3),
					mWOver2, y, Graphics.HCENTER | Graphics.TOP);
			y += y_off;
			g
					.drawString(
							Globals.findString(Globals.TEXT_LEVEL_0_NAME
									+ Globals.mGameLevel), mWOver2, y,
							Graphics.HCENTER | Graphics.TOP);
			y += y_off + 4;
			g.drawString(Globals.findString(Globals.TEXT_BEST_4),
					mWOver2, y, Graphics.HCENTER | Graphics.TOP);
			y += y_off;
			// Uses the same level index as the title drawn just above, so the time matches that
			// level.
			g.drawString(Globals.getTimeStr(Globals.mFastestTime[Globals.mGameLevel]), mWOver2, y, Graphics.HCENTER | Graphics.TOP);

			int oldColor = g.getColor();
			// Draw the "anykey to continue message" - blinking
	
			blinkLevel -= 8;
			if (blinkLevel < 0) {
				blinkLevel = 255;
			}
			g.setColor(blinkLevel, blinkLevel, blinkLevel);

			// Bottom lines are placed from Globals.mHeight, not getHeight().
			y = Globals.mHeight - (y_off + y_off) - 3;
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_CONTINUE), mWOver2,
					y, Graphics.HCENTER | Graphics.TOP);
			y+=y_off;
			g.setColor(blinkLevel, blinkLevel, blinkLevel);
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_CONTINUE_2), mWOver2, y
					, Graphics.HCENTER | Graphics.TOP);

			// Restore color
			g.setColor(oldColor);
		}
	}

	// ****************************************************************************/
	public int getResult() {
		// Возвращаем результат для обработки экрана
		return mResult;
	}
}
