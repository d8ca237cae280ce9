/*
 * Shows a two-step exit overlay that covers the full 240x320 screen. show() makes it visible in
 * state 1, a plain confirm prompt, where key -6 moves to state 2, a promotional screen over a
 * background image, and key -7 hides the dialog. In state 2 either key sets GameApp.quit, and -6
 * first calls openWebsite on the stored GameScreen. paint and handleKey do nothing while the
 * dialog is hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 退出确认框类
 */
public final class ExitDialog {

	/** 单例 */
	private static ExitDialog instance;

	/** Game 实例 */
	private GameScreen gameScreen;

	/** 选项 */
	private static final String[] menuItems = { "更多精彩游戏", "尽在游戏频道",
			"wap.games.example" };

	/** 是否显示 */
	private boolean visible;

	/** 对话框状态 */
	private int state;

	/** 背景图片 */
	private Image background;

	/**
	 * 构造函数
	 * 
	 * @param game
	 *            Game
	 */
	private ExitDialog(GameScreen game) {
		try {
			gameScreen = game;
			visible = false;
		} catch (Exception e) {
		}
	}

	/**
	 * 获取实例
	 * 
	 * @param game
	 *            Game
	 * @return ExitDialog 类的实例
	 */
	public static ExitDialog getInstance(GameScreen game) {
		// Only the first call's GameScreen is kept; the argument of every later call is ignored.
		if (null == instance) {
			instance = new ExitDialog(game);
		}

		return instance;
	}

	/**
	 * 判断菜单对象是否显示
	 * 
	 * @return boolean
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * 显示菜单
	 */
	public final void show() {
		if (null == background) {
			background = GraphicsUtil.loadImage("/logo/exitBg.png");
		}

		visible = true;
		state = 1;
	}

	/**
	 * 绘图
	 * 
	 * @param g
	 *            绘图上下文
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		g.setFont(GameData.textFont);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xffffff);

		switch (state) {
		case 1:
			g.drawString("确认退出", 120, (320 - Hud.BAR_HEIGHT) >> 1, Graphics.TOP | Graphics.HCENTER);

			Hud.getInstance().drawKeyBar(g, 5, -1, 6);
			break;

		case 2:
			if (null == background) {
				background = GraphicsUtil.loadImage("/logo/exitBg.png");
			}
			g.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

			// Starts one line above the midpoint of the area over the key bar, so the three items
			// sit at mid minus lineHeight, mid, and mid plus lineHeight.
			int y = ((320 - Hud.BAR_HEIGHT) >> 1) - GameData.lineHeight;
			for (int i = 0; i < menuItems.length; i++) {
				g.drawString(menuItems[i], 120, y, Graphics.TOP | Graphics.HCENTER);
				y += GameData.lineHeight;
			}

			Hud.getInstance().drawKeyBar(g, 0, -1, 7);
			break;
		default:
			break;
		}
		g.setFont(GameData.textFont);
	}

	/**
	 * 按键事件
	 * 
	 * @param keyValue
	 *            int
	 */
	public final void handleKey(int keyValue) {
		if (!visible) {
			return;
		}

		switch (state) {
		case 1:
			switch (keyValue) {
			case -6:
				state = 2;
				break;

			case -7:
				visible = false;
				// Dropping the image lets it be collected; show() loads it again the next time the
				// dialog opens.
				background = null;
				break;
			default:
				break;
			}
			break;

		case 2:
			switch (keyValue) {
			case -6:
				this.gameScreen.openWebsite();
				// 继续执行退出
			case -7:
				// Nothing here resets state or visible, so the dialog stays on screen after quit
				// is set.
				GameApp.quit = true;
				break;
			default:

				break;
			}
			break;

		default:
			break;
		}
	}
}
