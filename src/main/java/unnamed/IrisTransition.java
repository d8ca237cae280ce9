/*
 * Paints a growing circular opening on a 240×320 screen. Each paint clears to white, then blackens
 * everything outside a circle of the current radius centred at (120, 160), then grows the radius
 * by 10. The Screen lifecycle methods are empty, so the effect advances only through paint calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IrisTransition implements Screen {

  private Graphics graphics;

  private int      radius = 10;

  public IrisTransition() {
  }

  public final void update() {
  }

  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    this.graphics = g;
    int r = this.radius;
    // circle outline centred at (120, 160)
    this.graphics.setColor(0x000000);
    // A round rectangle whose arc equals its side of 2r draws a circle outline.
    this.graphics.drawRoundRect(120 - r, 160 - r, r << 1, r << 1, r << 1, r << 1);
    // black bands around the circle's bounding square
    this.graphics.setColor(0x000000);
    this.graphics.fillRect(0, 0, 240, 160 - r);
    this.graphics.fillRect(0, r + 160, 240, 320 - (r + 160));
    this.graphics.fillRect(0, 160 - r, 120 - r, r << 1);
    this.graphics.fillRect(r + 120, 160 - r, 240 - (r + 120), r << 1);
    // black corners between the square and the circle, one row at a time
    this.graphics.setColor(0x000000);
    // Each row scans the left half of the square for the first x inside the circle, fills that
    // width from the square's left edge, and mirrors it on the right. For example, with r 10 and i
    // 2 (rowY 152), xi 114 is the first with dx² ≤ 36, giving 4 pixels from 110 and from 126.
    for (int i = 0; i < r << 1; i++) {
      int cornerWidth = 0;
      int rowY = 160 - r + i;
      // Row 0 is filled across the whole square; the middle row (i == r) gets no corner fill.
      if (i != 0 && i != r << 1) {
        if (i != r) {
          for (int j = 0; j < r; j++) {
            int xi = 120 - r + j;
            if ((xi - 120) * (xi - 120) + (rowY - 160) * (rowY - 160) <= r * r) {
              cornerWidth = xi - (120 - r);
              break;
            }
          }
          this.graphics.fillRect(120 - r, rowY, cornerWidth, 1);
          this.graphics.fillRect(120 + (120 - (120 - r + cornerWidth)), rowY, cornerWidth, 1);
        }
      }
      else {
        this.graphics.fillRect(120 - r, rowY, r << 1, 1);
      }
    }
    // Each paint widens the opening by 10 pixels with no upper limit.
    this.radius += 10;
  }

  public final void back() {
  }

  public final void show() {
  }

  public final void hide() {
  }
}
