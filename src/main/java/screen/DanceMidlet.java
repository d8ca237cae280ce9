package screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.GameController;

public class DanceMidlet extends MIDlet {

	private GameApp canvas;
	private Display display;

	/** 是否首次启动 */
	private boolean firstStart;

	/** 构造函数 */
	public DanceMidlet() {
		display = Display.getDisplay(this);

		canvas = new GameApp(this);
		firstStart = true;
	}

	public void startApp() {
		// Only the first start builds the GameController; later calls are resumes after pauseApp,
		// so they call showNotify to balance the hideNotify. The canvas is still the display's
		// current: setting it again would send it a further hideNotify, leaving the game hidden.
		if (firstStart) {
			new GameController(this, canvas);
			firstStart = false;
		} else {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean overriding) {

	}
}
