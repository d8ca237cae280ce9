/*
 * Animates a row of rising particles. The constructor spaces bubbleCount Arrow objects evenly
 * across a strip, each with a speed from GraphicsUtil.randomInRange(minSpeed, maxSpeed). Each draw
 * call both moves every particle and blits its current pattern frame from GameData.frames. All
 * motion state lives in the Arrow objects, so particles only advance when draw is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleField {

  private Arrow[] particles;

  public BubbleField(int spawnX, int spawnWidth, int spawnY, int riseLength,
                     int minSpeed, int maxSpeed, int bubbleCount) {
    this.particles = new Arrow[bubbleCount];
    // The step uses integer division first: spawnWidth 100 and count 3 give a step of 33, so x is
    // spawnX, +33, +66. A count of zero leaves an empty array, and the division never runs.
    for (int i = 0; i < this.particles.length; i++)
      this.particles[i] = new Arrow(spawnX + spawnWidth / bubbleCount * i,
                                    spawnY, GraphicsUtil.randomInRange(minSpeed, maxSpeed), riseLength);
  }

  public final void draw(Graphics g, Image bmp, int drawX, int drawY) {
    Arrow ball;
    for (int i = 0; i < this.particles.length; i++) {
      ball = this.particles[i];
      // A particle rises while one more full step stays above startY - length, and otherwise jumps
      // back to startY. For example, with startY 200, length 50 and speed 5, 160 moves to 155;
      // then 155 fails the test and resets to 200.
      if (ball.offsetY > ball.startY - ball.length + ball.speed) {
        ball.offsetY -= ball.speed;
        ball.patternIndex++;
      }
      else {
        ball.patternIndex++;
        ball.offsetY = ball.startY;
      }
      // The pattern cycles through 0..8; indexes beyond GameData.frames are skipped rather
      // than drawn.
      if (ball.patternIndex >= 9) ball.patternIndex = 0;
      // X is shifted left by half of column 2 of the frame row, then offset by drawX.
      if (ball.patternIndex < GameData.frames.length)
        GraphicsUtil.drawRegion(g, bmp, ball.x
                                   - (GameData.frames[ball.patternIndex][2] >> 1)
                                   + drawX, ball.offsetY,
                            GameData.frames[ball.patternIndex][0],
                            GameData.frames[ball.patternIndex][1],
                            GameData.frames[ball.patternIndex][2],
                            GameData.frames[ball.patternIndex][3]);
    }
  }
}
