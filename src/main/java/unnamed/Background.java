/*
 * Fills the given area with white, then tiles it with 32x32 cells, each drawn as nested squares in
 * alternating colors. The nesting comes from one of four pattern rows, chosen by a frame counter.
 * Every call draws all cells with the same pattern and then advances the counter, so repeated
 * calls cycle the pattern once every four frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 背景绘制类：绘制动态方块图案
public final class Background {
   // int数组格式为：颜色值, 内缩距离, 成对排列
   private static final int[][] tilePatterns = {{14201311, 0, 16777215, 2, 14201311, 8, 16777215, 10, 14201311, 12, 16777215, 13}, {14201311, 1, 16777215, 3, 14201311, 9, 16777215, 11, 14201311, 13, 16777215, 14}, {14201311, 4, 16777215, 6, 14201311, 11, 16777215, 12, 14201311, 15}, {14201311, 6, 16777215, 8, 14201311, 13, 16777215, 14}};
   private int frame = 0;

   // 绘制背景：遍历指定区域，根据当前帧选择不同图案
   public final void paintBackground(Graphics g, int x, int y, int width, int height) {
      int endX = x + width;
      int endY = y + height;
      g.setColor(16777215);
      g.fillRect(x, y, width, height);

      for(int cx = x; cx < endX; cx += 32) {
         for(int cy = y; cy < endY; cy += 32) {
            this.paintPattern(g, cx, cy, this.frame);
         }
      }

      // Only the low two bits are read in paintPattern, so the pattern still cycles 0..3 even
      // after this counter overflows to negative values.
      ++this.frame;
   }

   // 绘制单个 32x32 区域的图案
   private void paintPattern(Graphics g, int x, int y, int patternIndex) {
      // 选择 4 种图案之一（循环）
      int pattern = patternIndex & 3;

      // Entries come in (color, inset) pairs, so the index steps by two. Later pairs paint over
      // earlier ones, and because insets grow along each row, each square sits inside the one
      // before.
      for(int i = 0; i < tilePatterns[pattern].length; i += 2) {
         int color = tilePatterns[pattern][i];
         int size = tilePatterns[pattern][i + 1];
         // The square loses its inset on both sides: inset 2 gives a 28-pixel square at offset 2,
         // and inset 15 gives a 2-pixel square at offset 15.
         int drawSize = 32 - (size << 1);
         g.setColor(color);
         g.fillRect(x + size, y + size, drawSize, drawSize);
      }

   }
}
