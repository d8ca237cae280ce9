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
		// so they re-show the canvas and call showNotify to balance the hideNotify.
		if (firstStart) {
			new GameController(this, canvas);
			firstStart = false;
		} else {
			display.setCurrent(canvas);
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean overriding) {

	}
}
