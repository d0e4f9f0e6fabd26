package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Race result screen. It decides whether the player moves on to the next level and may unlock a
 * track.
 */
public class GPCanvas extends BaseCanvas {

	// Переменные и константы для доступа для результата
	volatile int mResult = -1;
	// Whether a new level has just been unlocked
	private boolean unlockedNow;

	// Whether the player qualified for the next level
	private boolean qualified;

	private static int blinkLevel = 0x20;

	// ****************************************************************************/
	public void init() {
		mResult = -1;
		// Изначально мы не должны возвращаться.. (нам нужно выиграть , чтобы
		// сделать так)
		// В первую очередь , мы должны быть на пьедестал успеха
		qualified = false;
		// Pristine - the level has not been unlocked yet
		unlockedNow = false;

		// mFinishPosition is 0-based, so 0 is first place. Levels 0–2 need a top-three finish,
		// level 3 needs a win, and level 4 needs a win and may also unlock a track.
		switch (Globals.mGameLevel) {
		// На первых трёх уровнях достаточно попасть в тройку
		case 0:
		case 1:
		case 2:
			if (Globals.mFinishPosition < 3)
				qualified = true;
			break;
		// На четвёртом уровне нужно прийти первым
		case 3:
			if (Globals.mFinishPosition == 0)
				qualified = true;
			break;
		// На последнем уровне победа открывает новую трассу
		case 4:
			if (Globals.mFinishPosition == 0) {
				qualified = true;
				// Unlocks are capped at 2, which keeps the level list at 5 entries at most.
				// Storage is written only when the count actually grows.
				if (Globals.mUnlocked < 2) {
					Globals.mUnlocked++;
					Globals.writeStorage(Globals.mStorageName);
					// Done in init rather than paint, so the unlock message is decided once per
					// result screen.
					unlockedNow = true;
				}
			}
			break;
		default:
			break;
		}
	}

	// ****************************************************************************/
	public void dispose() {
	}

	// ****************************************************************************/
	protected void keyPressed(int keyCode) {
		// Any key moves on. A qualified finish below level 4 advances to the next level and
		// reloads (2). A win on level 4 or a failed finish returns to the title (1). Only the
		// first key counts.
		if (mResult != -1) {
			return;
		}
		if (qualified) {
			if (Globals.mGameLevel == 4) {
				mResult = Globals.GAMESTATE_TITLE;
			} else {
				Globals.mGameLevel++;
				mResult = Globals.GAMESTATE_LOAD_LEVEL;
			}
		} else {
			// Otherwise, go back to the title
			mResult = Globals.GAMESTATE_TITLE;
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
			Font fontS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			Font fontB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			Font fontL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);

			// Center align
			int y_offs = fontS.getHeight();

			int mWOver2 = this.getWidth() >> 1;
			// Centres the block by starting four lines above the middle of the screen.
			int y = (this.getHeight() >> 1) - (y_offs << 2);

			// Draw the background
			// Показываем фон
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0x0);

			// Draw the titles
			if (qualified) {
				if (unlockedNow) {
					g.setFont(fontB);
					g.drawString(Globals.findString(Globals.TEXT_WELL_DONE),
							mWOver2, y, Graphics.HCENTER | Graphics.TOP);
					y += (y_offs << 1);
					g.setFont(fontS);
					// Finish-position messages are consecutive strings from 23, indexed by the
					// 0-based position.
					g.drawString(Globals.findString(Globals.TEXT_FIRST
							+ Globals.mFinishPosition), mWOver2, y,
							Graphics.HCENTER | Graphics.TOP);
					y += y_offs;
					g.drawString(Globals.findString(Globals.TEXT_UNLOCK_0),
							mWOver2, y, Graphics.HCENTER | Graphics.TOP);
					y += y_offs;
					g.drawString(Globals.findString(Globals.TEXT_UNLOCK_1),
							mWOver2, y, Graphics.HCENTER | Graphics.TOP);
					y += y_offs;
					g.drawString(Globals.findString(Globals.TEXT_UNLOCK_2),
							mWOver2, y, Graphics.HCENTER | Graphics.TOP);
				} else {
					// Draw the titles
					g.setFont(fontB);
					g.drawString(Globals.findString(Globals.TEXT_WELL_DONE),
							mWOver2, y, Graphics.HCENTER | Graphics.TOP);
					y += (y_offs << 1);
					g.setFont(fontS);
					g.drawString(Globals.findString(Globals.TEXT_FIRST
							+ Globals.mFinishPosition), mWOver2, y,
							Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				// Draw the titles
				g.setFont(fontB);
				g.drawString(Globals.findString(Globals.TEXT_YOU_FAILED),
						mWOver2, y, Graphics.HCENTER | Graphics.TOP);
				y += (y_offs << 1);
				g.setFont(fontS);
				g.drawString(Globals.findString(Globals.TEXT_FIRST
						+ Globals.mFinishPosition), mWOver2, y,
						Graphics.HCENTER | Graphics.TOP);
				// Picks the hint by the same level split as the qualification rule in init: levels
				// 0–2 versus 3 and above.
				g.drawString((Globals.mGameLevel < 3) ? Globals
						.findString(Globals.TEXT_THIRD_NEEDED) : Globals
						.findString(Globals.TEXT_FIRST_NEEDED), mWOver2, y
						+ y_offs, Graphics.HCENTER | Graphics.TOP);
			}

			// Save the old color
			int oldColor = g.getColor();

			blinkLevel -= 8;
			if (blinkLevel < 0) {
				blinkLevel = 255;
			}
			g.setColor(blinkLevel, blinkLevel, blinkLevel);
			g.setFont(fontL);
			// Draw the "anykey to continue message"
			y = this.getHeight() - (fontL.getHeight() + fontL.getHeight()) - 3;
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_CONTINUE), mWOver2,
					y, Graphics.HCENTER | Graphics.TOP);

			y += fontL.getHeight();
			g.drawString(Globals.findString(Globals.TEXT_PRESS_TO_CONTINUE_2), mWOver2, y,
					Graphics.HCENTER | Graphics.TOP);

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
