/*
 * A single shared instance loads two images once and draws a 24-pixel key bar at the bottom, with
 * up to three labels. Labels are horizontal strips of word.png, which is split into eight
 * equal-height rows. A label index of -1 leaves that slot empty, and the corner image is drawn
 * only beside the left and right labels, mirrored on the right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 底部按键提示条
public final class Hud {
   private static Hud instance;
   // 角标图标、文字位图
   private Image bannerImage;
   private Image wordImage;


   // 底部提示条高度
   public static final int BAR_HEIGHT = 24;

   private Hud() {
      this.loadImages();
   }

   public static Hud getInstance() {
      if (instance == null) {
         instance = new Hud();
      }

      return instance;
   }

   // 加载图像：word.png（文字，竖排8格） 和 R.png（左右角图标）
   public final void loadImages() {
      // Each image loads only while its field is null, so calling this again reuses images already
      // loaded.
      if (this.wordImage == null) {
         this.wordImage = GraphicsUtil.loadImage("/image/word.png");
      }

      if (this.bannerImage == null) {
         this.bannerImage = GraphicsUtil.loadImage("/image/R.png");
      }

   }

   // 绘制底部提示条（左、中、右三部分），参数为 -1 时不绘制该部分
   public final void drawKeyBar(Graphics g, int leftWord, int centerWord, int rightWord) {
      // The bar spans y 296 to 319, with its bottom at y 320.
      int barY = 320 - BAR_HEIGHT;

      // 绘制条带背景色
      g.setColor(5, 31, 105);
      g.fillRect(0, barY, 240, BAR_HEIGHT);


        if (leftWord != -1) {
           // 绘制左下角图标和左侧文字
            g.drawImage(this.bannerImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
         int wordWidth = this.wordImage.getWidth();
         // Label n is the strip starting at n*wordHeight. For an image 160 pixels tall, each strip
         // is 20 pixels and label 3 starts at y 60.
         int wordHeight = this.wordImage.getHeight() / 8;
         // Each label sits 2 pixels above the bottom edge at y 320.
         int wordY = 320 - wordHeight - 2;
         GraphicsUtil.drawRegion(g, this.wordImage, 3, wordY, 0, wordHeight * leftWord, wordWidth, wordHeight);
      }


      // 绘制居中文字
      if (centerWord != -1) {
         int wordWidth = this.wordImage.getWidth();
         int wordHeight = this.wordImage.getHeight() / 8;
          int wordY = 320 - wordHeight - 2;

         // Half the label width is subtracted so the label is centered on x 120.
         GraphicsUtil.drawRegion(g, this.wordImage, 120 - (wordWidth >> 1), wordY, 0, wordHeight * centerWord, wordWidth, wordHeight);
      }

      // 绘制右侧文字
      if (rightWord != -1) {
         // 镜像绘制右下角图标
         GraphicsUtil.drawRegion(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(), 2, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

         int wordWidth = this.wordImage.getWidth();
         int wordHeight = this.wordImage.getHeight() / 8;
         int wordY = 320 - wordHeight - 2;
         // The label is right-aligned 3 pixels inside x 240, mirroring the left label's 3-pixel
         // margin.
         GraphicsUtil.drawRegion(g, this.wordImage, 240 - wordWidth - 3, wordY, 0, wordHeight * rightWord, wordWidth, wordHeight);
      }

   }
}
