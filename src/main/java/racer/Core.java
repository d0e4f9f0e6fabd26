package racer;

import javax.microedition.midlet.MIDlet;

// Это - MIDlet!.
public class Core extends MIDlet implements Runnable {

	// Все, что нужно для потока...
	private Thread gameThread;

	// Класс для глобальных переменных
	private Globals globals;

	// Текущий Canvas
	private BaseCanvas currentCanvas;

	// Конструктор
	public Core() {

		// Запускаем сборщик мусора
		System.gc();

		// Поток создается позже, в startApp
		gameThread = null;
		// Globals is created before the first canvas, and run then shows that canvas through
		// Globals.mDisplay.
		globals = new Globals(this);
		// Инициализируем первый Canvas
		currentCanvas = new TitleCanvas();

		System.gc();
	}

	// **********************************************************************************
	// Начинаем приложение. Делаем все, что надо, в нашем потоке
	protected void startApp() {
		// startApp is called again when the app resumes after pauseApp. The thread is created and
		// started only once.
		if (gameThread == null) {
			// Если на самом деле мы начали игру, начинаем наше тему
			gameThread = new Thread(this);

		} else {
			// При возобновлении поток уже работает
			// Говорим дисплею, чтобы показать, что наше сообщение в данный момент
			Globals.mDisplay.setCurrent(currentCanvas);
			return;
		}

		try {
			gameThread.start();
		} catch (Error e) {
			// If the thread cannot start, the MIDlet ends.
			notifyDestroyed();
		}
	}

	// **********************************************************************************
	// Уничтожить приложение
	protected void destroyApp(boolean unconditional) {// завершим игру
		// Останавливаем текущий экран, дальше поток завершится сам
		if ((gameThread != null) && (currentCanvas != null)) {
			// Makes the current run loop return 7. Core.run then disposes the canvas, leaves
			// currentCanvas null and calls notifyDestroyed.
			currentCanvas.stop();
		}
	}

	// **********************************************************************************
	// Пауза приложения
	protected void pauseApp() {// запрет
		Globals.mDisplay.setCurrent(null);// освобождаем дисплей
	}

	// **********************************************************************************
	// Метод Runnable, собираемся сделать здесь всю работу
	public void run() {
		while (true) {
			if (currentCanvas == null) {
				Globals.mDisplay.setCurrent(null);
				// Показываем дисплей выхода...
				notifyDestroyed();
				break;
			}

			// Ввод состояния заставки
			currentCanvas.init();
			Globals.mDisplay.setCurrent(currentCanvas);
			// Позвоните, чтобы начать работу с нее, мы вернемся к сделанному
			// этому
			int state = currentCanvas.run();
			// Починим память
			currentCanvas.dispose();
			currentCanvas = null;
			System.gc();

			// Пролистываем и создаем следующее состоение.
			System.out.println("State = " + state);
			// Any code not listed leaves currentCanvas null, which ends the app on the next pass,
			// the same as 7.
			switch (state) {
			case Globals.GAMESTATE_TITLE:
				System.out.println("State: Title");
				currentCanvas = new TitleCanvas();
				break;
			case Globals.GAMESTATE_LOAD_LEVEL:
				System.out.println("State: Load level");
				currentCanvas = new LoadLevelCanvas();
				break;
			case Globals.GAMESTATE_GAME:
				System.out.println("State: Game");
				currentCanvas = new GameCanvas();
				break;
			case Globals.GAMESTATE_CHAR:
				System.out.println("State: Char");
				currentCanvas = new CharacterCanvas();
				break;
			case Globals.GAMESTATE_GP:
				System.out.println("State: Title");
				currentCanvas = new GPCanvas();
				break;
			case Globals.GAMESTATE_BT:
				System.out.println("State: BT");
				currentCanvas = new BestTimeCanvas();
				break;
			case Globals.GAMESTATE_EXIT:
				System.out.println("State: Exit");
				currentCanvas = null;
				break;
			}

		}

	}

}
