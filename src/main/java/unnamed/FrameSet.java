/*
 * Bundles three images with one int each in offsets at matching indexes 0 to 2, plus a separate
 * frameCount; the constructor only stores its arguments and ignores the controller. getImage reads
 * the given FrameSet's images array, so type must be 0, 1 or 2.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 绘图数据
 */
final class FrameSet {

	/** 图片数组 */
	private Image[] images;

	/** 偏移量数组 */
	int[] offsets;

	/** 总帧数 */
	int frameCount;

	/**
	 * 整合三组图片及其数据
	 * 
	 * @param controller
	 *            GameController
	 */
	FrameSet(GameController controller, Image easyImg, int easyImgType,
			Image normalImg, int normalImgType, Image hardImg,
			int hardImgType, int resultImgType) {
		images = new Image[3];
		images[0] = easyImg;
		images[1] = normalImg;
		images[2] = hardImg;
		offsets = new int[3];
		offsets[0] = easyImgType;
		offsets[1] = normalImgType;
		offsets[2] = hardImgType;
		frameCount = resultImgType;
	}

	/**
	 * 返回指定下标的图片
	 * 
	 * @param type
	 *            取图下标
	 */
	static Image getImage(FrameSet animationData, int type) {
		return animationData.images[type];
	}
}
