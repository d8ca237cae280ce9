/*
 * Draws a loading screen: a figure cut from frontImage that cycles through six poses, a strip of
 * backImage revealed from the bottom up as progress grows, and a percentage below. frontImage and
 * backImage are package fields that callers must set before draw. Progress 25 fills the strip and
 * reads 100%.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度条界面类
 */
public final class ProgressView {
	/** 单例 */
	private static ProgressView instance;
	/** 前景图 */
	Image frontImage;
	/** 背景图 */
	Image backImage;

	/** 前景图区域 */
	private int[][] frontRects = { { 0, 0, 26, 74 }, { 26, 0, 29, 74 },
			{ 55, 0, 28, 74 } };
	/** 背景图区域 */
	private int[][] backRects = { { 0, 0, 24, 72 }, { 24, 0, 27, 72 },
			{ 51, 0, 26, 72 } };
	/** 前景扭动顺序（帧下标, 是否镜像） */
	private int[][] frameOrder = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 1 },
			{ 1, 1 }, { 2, 0 } };

	/**
	 * 构造函数
	 */
	private ProgressView() {
	}

	/**
	 * 获取实例
	 * 
	 * @return ProgressView 类实例
	 */
	public static ProgressView getInstance() {
		if (null == instance) {
			instance = new ProgressView();
		}

		return instance;
	}

	/**
	 * 绘制滚动条
	 * 
	 * @param g
	 *            Graphics 绘图上下文
	 * @param progress
	 *            int 进度，显示为其四倍的百分比
	 */
	public final void draw(Graphics g, int progress) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xffffff);
		// Poses repeat every six steps: progress 7 gives index 1, which is frame 1, not mirrored.
		int index = progress % frameOrder.length;
		int frame = frameOrder[index][0];
		if (frameOrder[index][1] == 0) {
			//前景
			GraphicsUtil.drawRegion(g, frontImage, 105, 130,
					frontRects[frame][0], frontRects[frame][1],
					frontRects[frame][2], frontRects[frame][3]);
			//背景，按进度自下而上显示
			g.setClip(106, 131 + (backRects[frame][3] - progress
					* backRects[frame][3] / 25), backRects[frame][2],
					progress * backRects[frame][3] / 25);
			// The clip set above shows a height of progress*h/25 ending at y 131+h; for frame 0 (h
			// 72) and progress 10 that is 720/25 = 28 pixels starting at y 175.
			g.drawImage(backImage, 105 - backRects[frame][0] + 1, 132, 0);
			g.setClip(0, 0, 240, 320);
		} else {
			//前景（镜像）
			GraphicsUtil.drawRegion(g, frontImage, frontRects[frame][0],
					frontRects[frame][1], frontRects[frame][2],
					frontRects[frame][3], 2, 105, 130, 0);
			//背景（镜像），按进度自下而上显示
			g.setClip(106, 131 + (backRects[frame][3] - progress
					* backRects[frame][3] / 25), backRects[frame][2],
					progress * backRects[frame][3] / 25);
			// Transform 2 mirrors horizontally in MIDP's drawRegion, and the x offset reads
			// backRects from the opposite end because mirroring reverses the left-to-right order
			// of the strips.
			g.drawRegion(backImage, 0, 0, backImage.getWidth(),
					backImage.getHeight(), 2, 105
							- backRects[backRects.length - 1 - frame][0] - 1,
					131, 0);
			g.setClip(0, 0, 240, 320);
		}
		g.setColor(0xffffff);
		g.drawString(progress * 4 + "%", 120, 210,
				Graphics.TOP | Graphics.HCENTER);
	}
}
