/*
 * Keeps a single shared list renderer that shows a window of visibleCount strings, centred at x
 * 120, from the y given to setup. setup must run before draw or scroll. scroll moves the window
 * one item at a time. When items overflow the window, draw blinks a pointer below the list until
 * the last item is in view. Lists that fit are drawn whole with no pointer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingMenu {

  private static ScrollingMenu      instance;

  private int[]                     layout;

  private String[]                  items;

  private int                       itemCount;

  private byte                      lineSpacing;

  private int                       visibleCount;

  /**
   * The image loads once, when getInstance first creates the instance.
   */
  private Image                     pointerImage = GraphicsUtil.loadImage("/image/poinger.png");

  private int                       textAnchor;

  private int                       topIndex;

  private int                       textX;

  private int                       frameCounter;

  public static ScrollingMenu getInstance() {
    if (instance == null) instance = new ScrollingMenu();
    return instance;
  }

  private ScrollingMenu() {
  }

  public final void setup(int x, int y, int width, int height,
                          String[] items, int lineSpacing, int maxX, int maxY) {
    this.layout = new int[4];
    this.layout[0] = x;
    this.layout[1] = y;
    this.layout[2] = width;
    this.layout[3] = height;
    this.items = items;
    this.itemCount = items.length;
    // Text is always centred on x 120; of the stored layout, draw reads only the y value, so x,
    // width, maxX and maxY have no effect on drawing.
    this.textX = 240 >> 1;
    this.textAnchor = Graphics.TOP | Graphics.HCENTER;
    // The byte cast keeps spacing values up to 127 intact.
    this.lineSpacing = (byte) lineSpacing;
    // Counts the lines that fit: height 100 with spacing 18 gives 5. A spacing of zero throws
    // ArithmeticException.
    this.visibleCount = height / lineSpacing;
    this.topIndex = 0;
  }

  public final void draw(Graphics g) {
    // Scrolling mode applies only when there are more items than fit.
    if (this.visibleCount < this.itemCount) {
      for (int i = this.topIndex; i < this.topIndex + this.visibleCount
                                   && i < this.items.length; i++)
        g.drawString(this.items[i], this.textX, this.layout[1]
                                                + this.lineSpacing
                                                * (i - this.topIndex),
                     this.textAnchor);

      // The pointer shows only while the window is not at its last position and only on even
      // counter values, so it blinks on alternate draws. It sits 2 pixels below the last visible
      // line. Transform 3 equals MIDP's Sprite.TRANS_ROT180.
      if (this.topIndex != this.itemCount - this.visibleCount
          && this.frameCounter % 2 == 0)
        GraphicsUtil.drawRegion(g, this.pointerImage, 0, 0,
                                       this.pointerImage.getWidth(),
                                       this.pointerImage.getHeight(),
                                       3, this.textX,
                                       this.layout[1] + this.lineSpacing
                                           * this.visibleCount + 2,
                                       Graphics.TOP | Graphics.HCENTER);
      this.frameCounter++;
      // The counter runs 0..100 and then restarts at 0, so at the wrap two consecutive draws (100
      // and 0) both show the pointer.
      if (this.frameCounter > 100) this.frameCounter = 0;
    }
    else {
      // Resetting here restarts the blink in phase whenever the list later becomes scrollable.
      this.frameCounter = 0;
      for (int i = 0; i < this.itemCount; i++)
        g.drawString(this.items[i], this.textX, this.layout[1] + i
                                              * this.lineSpacing,
                     Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * -1 moves the window up and -2 moves it down; any other value is ignored. Down stops once the
   * window's end reaches the last item: with 10 items and 4 visible, topIndex peaks at 6.
   */
  public final void scroll(int direction) {
    switch (direction) {
      case -1:
        if (this.topIndex > 0) this.topIndex--;
        break;
      case -2:
        if (this.itemCount - (this.topIndex + this.visibleCount) > 0) this.topIndex++;
        break;
    }
  }
}
