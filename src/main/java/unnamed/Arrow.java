package unnamed;

// 表示一个下落的箭头（音符），用于舞蹈游戏
public final class Arrow {
   // 箭头当前位置和下落速度
   int x;
   int offsetY;
   int speed;
   int startY;
   int length;
   int patternIndex;

   // 构造函数：初始化箭头位置和方向索引
   public Arrow(int x, int startY, int speed, int length) {
      this.x = x;
      this.startY = startY;

      this.speed = speed;

      this.length = length;
      // The start is pulled up by a random amount within length, so arrows made with the same
      // startY are spread out instead of falling together.
      this.offsetY = startY - GraphicsUtil.randomInRange(0, length);
      // The index is taken from the range [0, patterns.length); this assumes random's upper bound
      // is exclusive.
      this.patternIndex = GraphicsUtil.randomInRange(0, GameData.frames.length);

   }
}
