package unnamed;

// BubbleField 中一个上升的气泡
public final class Arrow {
   // 气泡当前位置、上升速度和上升距离
   int x;
   int offsetY;
   int speed;
   int startY;
   int length;
   int patternIndex;

   // 构造函数：初始化气泡位置和闪光图块下标
   public Arrow(int x, int startY, int speed, int length) {
      this.x = x;
      this.startY = startY;

      this.speed = speed;

      this.length = length;
      // The start is pulled up by a random amount within length, so arrows made with the same
      // startY are spread out instead of falling together.
      this.offsetY = startY - GraphicsUtil.randomInRange(0, length);
      // The index is taken from 0 to GameData.frames.length inclusive; BubbleField skips the
      // one past the end.
      this.patternIndex = GraphicsUtil.randomInRange(0, GameData.frames.length);

   }
}
