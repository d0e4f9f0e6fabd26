package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

// Canvas со многими списками, для выбора. И, таким образом,
// является немного более специальным, чем другие классы "canvas"
public class CharacterCanvas extends BaseCanvas implements CommandListener {

	// Список для всех характеров
	private List characterList;

	// Список для уровней
	private List levelList;

	// Переменная об условии для результира
	private volatile int result;

	// Команды для всех экранов
	private Command cmdSelect;

	private Command cmdInfo;

	private Command cmdBack;

	// Check if we should show
	private volatile boolean visible;

	/**
	 * Holds at most 16 characters and starts with the stored player name.
	 */
	private TextBox nameBox;

	// Форма, которая будет содержать диаграммы , для характеристик
	private Form statsForm;

	// Экран, который появится, чтобы показать лучшее время для игрока и
	private InfoCanvas infoCanvas;

	// Показывает, какой экран был до этого, чтобы мы могли бы
	// после информации им я вернулся туда
	private Displayable returnTo;

	/**
	 * Slots 0–4 hold the character icons and slots 5–9 the track icons, matching the list builders
	 * below.
	 */
	private Image images[];

	// ****************************************************************************/
	public CharacterCanvas() {
		visible = false;
	}

	// ****************************************************************************/
	public void init() {
		// Предупредим , что нам не надо возвращаться...
		result = -1;

		// Создаем и добавляем команды
		cmdSelect = new Command(Globals.findString(Globals.TEXT_NEXT),
				Command.OK, 1);
		cmdBack = new Command(Globals.findString(Globals.TEXT_BACK),
				Command.BACK, 2);
		cmdInfo = new Command(Globals.findString(Globals.TEXT_INFO),
				Command.OK, 3);

		// Создадим список необходимых для экранов
		nameBox = new TextBox(Globals
				.findString(Globals.TEXT_ENTER_NAME),
				Globals.mPlayerName, 16, 0);

		nameBox.addCommand(cmdBack);
		nameBox.addCommand(cmdSelect);
		nameBox.setCommandListener(this);

		infoCanvas = new InfoCanvas(this);
		infoCanvas.addCommand(cmdBack);
		infoCanvas.setCommandListener(this);

		// Форма для статистики
		statsForm = new Form("");
		statsForm.addCommand(cmdBack);
		statsForm.setCommandListener(this);

		// Загружаем изображения характеров и трасс
		images = new Image[10];
		// Loading stops at the first failure and the remaining slots stay null. The lists are then
		// built with those null images.
		try {
			images[0] = Image.createImage("/c1.png");
			images[1] = Image.createImage("/c2.png");
			images[2] = Image.createImage("/c3.png");
			images[3] = Image.createImage("/c4.png");
			images[4] = Image.createImage("/c5.png");
			images[5] = Image.createImage("/t1.png");
			images[6] = Image.createImage("/t2.png");
			images[7] = Image.createImage("/t3.png");
			images[8] = Image.createImage("/t4.png");
			images[9] = Image.createImage("/t5.png");
		} catch (Exception e) {
		}

		// Создаем список для характеров
		characterList = new List(Globals
				.findString(Globals.TEXT_SEL_CHAR), List.IMPLICIT);
		// Five characters. Names are consecutive strings from 76, and icons come from
		// images[0..4].
		for (int i = 0; i < 5; i++) {
			characterList.append(Globals.findString(Globals.TEXT_CHAR_NAME_0
					+ i), images[i]);
		}
		characterList.addCommand(cmdBack);
		characterList.addCommand(cmdSelect);
		characterList.addCommand(cmdInfo);
		characterList.setCommandListener(this);

		// Создаем список для уровней
		levelList = new List(Globals
				.findString(Globals.TEXT_SEL_LEVEL), List.IMPLICIT);
		// Shows 3 + mUnlocked levels. GPCanvas caps mUnlocked at 2, so i never exceeds 4 and
		// images[5 + i] stays within the array.
		for (int i = 0; i < (3 + Globals.mUnlocked); i++) {
			levelList.append(Globals.findString(Globals.TEXT_LEVEL_0_NAME + i), images[5 + i]);
		}
		levelList.addCommand(cmdBack);
		levelList.addCommand(cmdSelect);
		levelList.addCommand(cmdInfo);
		levelList.setCommandListener(this);
		System.gc();
	}

	// ****************************************************************************/
	public void dispose() {
		System.out.println("CharacterCanvas::dispose");
		levelList = null;
		characterList = null;
		nameBox = null;
		statsForm = null;

		// Очищаем изображения
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
		}

		// Очищаем команды
		cmdSelect = null;
		cmdInfo = null;
		cmdBack = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics
	 * )
	 */
	public void paint(Graphics g) {
		// Показываем фон
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0x0);
	}

	// ****************************************************************************/
	protected void keyPressed(int keyCode) {
		// Правая софт-клавиша возвращает на титульный экран
		if (keyCode == -12) {
			result = Globals.GAMESTATE_TITLE;
		}
	}

	// ****************************************************************************/
	public int run() {

		// The flow starts on the name box, not on this canvas. While another displayable is
		// current, visible is false and the loop spins without sleeping, only checking result.
		Globals.mDisplay.setCurrent(nameBox);
		// Подождем, пока пользователь не выбирает или возвращается
		while (result == -1) {
			if (visible) {
				repaint();

				// Хотя много раз, вы, кажется, ничего не получается
				// перекрасить , имя
				// текстовое поле может задержаться, даже если мы заявили, что
				// мы работаем.
				// Покраска вручную.
				serviceRepaints();
				// infoCanvas is a separate Canvas, so repainting this one does not refresh it. It
				// is repainted explicitly while shown.
				if (Globals.mDisplay.getCurrent() == infoCanvas) {
					infoCanvas.repaint();
					serviceRepaints();
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}

		// Очистим экран
		repaint();
		return result;
	}

	// ****************************************************************************/
	public void stop() // возвращаем - выход
	{
		result = Globals.GAMESTATE_EXIT;
	}

	// ****************************************************************************/
	public void commandAction(Command c, Displayable d) {
		// Назад имеет одинаковое значение и может действовать одинаково , когда
		// бы его ни
		// справа был.
		if (d == this) {
			if (c == cmdBack) {
				result = Globals.GAMESTATE_TITLE;
			} else if (c == cmdSelect) {
				result = Globals.GAMESTATE_LOAD_LEVEL;
			}
		}
		// Она поступила действительно с имени текст рамы
		else if (d == nameBox) {
			// возврат
			if (c == cmdBack) {
				result = Globals.GAMESTATE_TITLE;
				// выбрать
			} else if (c == cmdSelect) {
				Globals.mPlayerName = nameBox.getString();
				// An empty name does nothing, so the user stays in the name box.
				if (Globals.mPlayerName.length() > 0) {
					// Выбираем 1 уровень
					if (Globals.mMode == Globals.GAMEMODE_GRAND_PRIX) {
						// Mode 0 always starts at level 0 with 3 laps and skips level choice.
						// Other modes use 1 lap and let the user pick a level.
						Globals.mGameLevel = 0;
						Globals.mNumLaps = 3;
						Globals.mDisplay.setCurrent(characterList);
					} else // Переходим к формированию уровня
					{
						Globals.mNumLaps = 1;
						Globals.mDisplay.setCurrent(levelList);
					}
				}
			}
		} else if (d == levelList) {
			if (c == cmdBack) {
				Globals.mDisplay.setCurrent(nameBox);
				// Выбираем уровни
			} else if (c == cmdInfo) {
				// Remembered so Back from the info screen returns to this list.
				returnTo = levelList;
				prepareInfo();
				Globals.mDisplay.setCurrent(infoCanvas);
			} else {
				// List rows were appended in level order from 0, so the row index is the level
				// number.
				Globals.mGameLevel = levelList.getSelectedIndex();
				Globals.mDisplay.setCurrent(characterList);
			}
		}
		// Если они в списке характеров
		else if (d == characterList) {

			// Предупредим, что нам нужно в имени раздел
			if (c == cmdBack) {
				// Выпадаем в зависимости от типа игры
				if (Globals.mMode == Globals.GAMEMODE_GRAND_PRIX) {
					Globals.mDisplay.setCurrent(nameBox);
				} else {
					Globals.mDisplay.setCurrent(levelList);
				}
				// Вывод статистики
			} else if (c == cmdInfo) {
				returnTo = characterList;
				// Empties the form first so repeated Info presses don't pile up gauges.
				while (statsForm.size() != 0)
					statsForm.delete(0);
				statsForm
						.setTitle(Globals
								.findString(Globals.TEXT_CHAR_NAME_0
										+ characterList.getSelectedIndex()));
				// Each stat is shown on a gauge of max 3 as stat + 1, so a stat of 0 fills one
				// step and a stat of 2 fills all three.
				statsForm.append(new Gauge(Globals
						.findString(Globals.TEXT_ACCELERATION), false,
						3,
						(Globals.mCharacterStats[characterList
								.getSelectedIndex()][0] + 1)));
				statsForm.append(new Gauge(Globals
						.findString(Globals.TEXT_SPEED), false,
						3,
						(Globals.mCharacterStats[characterList
								.getSelectedIndex()][1] + 1)));
				statsForm.append(new Gauge(Globals
						.findString(Globals.TEXT_SLIDE), false,
						3,
						(Globals.mCharacterStats[characterList
								.getSelectedIndex()][2] + 1)));
				Globals.mDisplay.setCurrent(statsForm);
				// Нажатие на клавишу выбора
			} else {
				Globals.mCharacters[0] = characterList
						.getSelectedIndex();

				// Pick other characters - make sure they are different
				do {
					Globals.mCharacters[1] = Math.abs(Globals.mRand
							.nextInt())
							% 5;
				} while (Globals.mCharacters[1] == Globals.mCharacters[0]);

				do {
					Globals.mCharacters[2] = Math.abs(Globals.mRand
							.nextInt())
							% 5;
				} while ((Globals.mCharacters[2] == Globals.mCharacters[0])
						|| (Globals.mCharacters[2] == Globals.mCharacters[1]));
				do {
					Globals.mCharacters[3] = Math.abs(Globals.mRand
							.nextInt())
							% 5;
				} while ((Globals.mCharacters[3] == Globals.mCharacters[0])
						|| (Globals.mCharacters[3] == Globals.mCharacters[1])
						|| (Globals.mCharacters[3] == Globals.mCharacters[2]));

				// Result 2 moves on to level loading with mCharacters[0..3] filled.
				result = Globals.GAMESTATE_LOAD_LEVEL;
				// Пойдем в дальнейшем в обработке с Core
			}
		}
		// По очереди все, что возвращает назад, словно на возврат
		else if (d == statsForm || d == infoCanvas) {
			if (c == cmdBack) {
				// Back from the stats form or the info canvas returns to whichever list opened it.
				Globals.mDisplay.setCurrent(returnTo);
			}
		}
	}

	// ****************************************************************************/
	private void prepareInfo() {
	}

	// ****************************************************************************/
	protected void showNotify() {
		// Скажите, что сейчас нужно показать...
		visible = true;
	}

	// ****************************************************************************/
	protected void hideNotify() {
		// Не нужно, чтобы показать дальше
		visible = false;
	}

	// ****************************************************************************/
	// Класс, который позволяет пользователю просмотреть
	// ее / его самые быстрые времена, на данный момент.
	private static class InfoCanvas extends Canvas {
		// Private Fields
		private final CharacterCanvas owner;

		// ****************************************************************************/
		private InfoCanvas(CharacterCanvas owner) {
			// Kept so paint can read the level selected in the owner's level list.
			this.owner = owner;
		}

		// ****************************************************************************/
		public void paint(Graphics g) {
			// Информационное сообщение с информацией о лучшее время для Игрока.
			System.out.println("Info Canvas::paint");
			Font fontB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			Font fontS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);

			int x = 0;
			int y = 0;
			// Center align
			int wx2 = this.getWidth() >> 1;
			int y_offs = fontB.getHeight();
			int y_offs3 = fontS.getHeight();

			g.setClip(x, y, Globals.mWidth, Globals.mHeight);
			// Clear the background
			g.setColor(0x00FFFFFF);
			g.fillRect(x, y, this.getWidth(), Globals.mHeight);
			g.setColor(0x0);

			// Draw the messages
			int l = owner.levelList.getSelectedIndex();
			int time = Globals.mFastestTime[l];

			g.setColor(0x00000000);
			g.setFont(fontB);
			g
					.drawString(Globals.findString(Globals.TEXT_LEVEL_0_NAME + l),
							wx2, y + 30, Graphics.HCENTER | Graphics.TOP);
			g.setFont(fontS);
			// Time is in milliseconds, shown as m:ss:cc with a single minute digit. For example,
			// 83450 gives 1:23:45, and minutes wrap after 9.
			g.drawString(Globals.findString(Globals.TEXT_FASTEST)
					+ " " + (time / 60000 % 10)
					+ ":"
					+ (time / 10000 % 6) + (time / 1000 % 10) + ":"
					+ (time / 100 % 10) + (time / 10 % 10), wx2, y + 30
					+ (y_offs << 1), Graphics.HCENTER | Graphics.TOP);

			g.drawString(Globals.findString(Globals.TEXT_BY)
					+ " : "
					+ Globals.mFastestName[l], wx2, y + 30 + (y_offs << 1)
					+ y_offs3, Graphics.HCENTER | Graphics.TOP);
		}
	}

}
