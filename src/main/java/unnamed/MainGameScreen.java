/*
 * Runs the home hub of the game as a state machine: the state field picks what paint draws and how
 * update reads GameApp.currentKey each frame, while show does per-call work for three of the
 * states. State 0 loads images and data one phase per show call and then moves to defaultState.
 * State 1 is the tab bar, and the gift, replay, course, activity and day-advance pages are entered
 * from it. Every page change goes through setState, which resets stateTimer, phase, bubbles and
 * giftDescLines so that drawTransition replays its panel animation. Key handlers change the
 * PlayerData singleton and hand off to other screens through gameHost.showScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameScreen implements Screen {
   /**
    * Host application. It is used to switch screens, to set up gameScene and concertScreen before
    * switching to them, and to read concertHeld.
    */
   private GameApp gameHost;
   /**
    * Counts paint calls. The tier-0 hint blink in paint is lit when frameCount / 3 % 3 == 0, that
    * is on frames 0 to 2, off on 3 to 8 and on again on 9 to 11, so one 3-frame span in every nine
    * is lit.
    */
   private int frameCount;
   /**
    * Set at the start of every paint call. All the private draw helpers draw through it, so they
    * only make sense while paint is running.
    */
   private Graphics graphics;
   /**
    * Shared counter with two meanings. In state 0, show uses it as the loading step, which
    * ProgressView also draws, and loading ends at 25. In state 1, paint uses it as the tab
    * slide-in step, 0 to 5. setState and hide put it back to 0.
    */
   private int phase;
   private Tutorial tutorial;
   /**
    * Star animation for the current panel. It is built lazily, on frame 7 of drawTransition for
    * panels or in paint's state 1 for the tab bar. setState, tab selection and tutorial milestone
    * messages discard it.
    */
   private BubbleField bubbles;
   private Image replayImage;
   private Image lvHeadImage;
   /**
    * Nine badge slots, indexed by bit number of PlayerData.flags. show fills slots 3 to 8 in
    * loading phases 8 and 9.
    */
   private Image[] gameImages;
   private Image giftImage;
   private Image noImage;
   private Image starImage;
   private Image starBlueImage;
   private Image upPointerImage;
   private Image backImage;
   private Image iconImage;
   private Image activityIconsImage;
   private Image icon1Image;
   private Image iconHomeImage;
   private Image menuTitleImage;
   private Image lvImage;
   private Image moneyImage;
   /**
    * Five arrow sprites. Indexes 0 to 3 are picked by a non-negative arrows value, and index 4 is
    * used for any negative value. hide sets the array to null, and loading phase 11 creates it
    * again.
    */
   private Image[] pointerImages = new Image[5];
   private Image numPImage;
   private Image signImage;
   private Image otherBackImage;
   private Image homeBackImage;
   private Image luckImage;
   private Image goodImage;
   /**
    * State that setState enters when loading reaches phase 25; hide puts it back to 1.
    */
   int defaultState = 1;
   /**
    * Popup box geometry. Only setState(8) sets it and only drawPopupBox reads it.
    */
   private int boxWidth;
   private int boxHeight;
   private int boxX;
   private int boxY;
   /**
    * Selects the page for paint, update and show: 0 is loading, 1 the tab bar, -1 the day-advance
    * run, and 2 to 13 the panels. Change it through setState. The two places that assign 13
    * directly also reset stateTimer themselves.
    */
   private int state = 0;
   /**
    * Wrapped notice text, built in loading phase 15 and drawn in state 13.
    */
   private String[] messageLines;
   /**
    * Set in paint while a tier-0 player on the tab bar cannot start activity 0 or is at the
    * creativity cap. No code in this class sets it back to false. While it is true, paint does not
    * draw the tab-0 blink for zero creativity.
    */
   private boolean blocked = false;
   /**
    * Only the length of this array is read. It gives the tab count, used to slice icon1Image and
    * iconHomeImage into equal cells and to bound selectedTab. The label under the selected tab
    * comes from GameData.categoryNames.
    */
   private String[] tabNames = new String[]{"创作室", "个人属性", "礼物", "视频回放", "演唱会"};
   /**
    * Highlighted row of the activity list in state 2, from 0 to activityNames.length - 1.
    */
   private int selectedIndex;
   private int[][] buttonPositions = new int[][]{{85, 52}, {130, 52}, {175, 52}, {85, 92}, {130, 92}, {175, 92}};
   /**
    * Highlighted course row in states 3, 5 and 9. update also uses it to pick which courseCosts
    * row to charge when a learning prompt is accepted. It stays fixed meanwhile, because
    * handleCategoryKey only runs while no dialog is visible.
    */
   private int categoryIndex;
   /**
    * Wrapped course title for the detail page. It is built on first draw and set to null whenever
    * categoryIndex or the page changes, so it is rebuilt for the new course.
    */
   private String[] wrappedText;
   /**
    * Frame count of the selection band animation in drawSelectionBand. Every row change sets it to
    * 0 so the band grows again.
    */
   private int bandTick;
   /**
    * Tab highlighted on the tab bar, 0 to 4. checkUnlocks also tests it against tab 4.
    */
   private int selectedTab;
   /**
    * Offscreen image made on the first transition frame and kept until hide: 26 copies of
    * otherBackImage side by side, with homeBackImage drawn at (135, 190). Only its top-left
    * region, up to 208 by 236, is ever copied to the screen.
    */
   private Image blurBackground;
   /**
    * Frame counter for drawTransition. At 0 the animation has not started, at 1 blurBackground is
    * built, from 2 to 7 the panel grows, and from 8 on the finished panel is drawn. Each
    * drawTransition call adds 1.
    */
   public int stateTimer;
   /**
    * Wrapped gift name and description for the state 8 popup, built by setState(8).
    */
   private String[] descLines;
   /**
    * Gift shown on the gift page. handleGiftKey keeps it between 3 and 15, and its image file is
    * number giftIndex + 1.
    */
   private int giftIndex;
   /**
    * Set by a left or right key on the gift or replay page and cleared after the next drawn frame.
    * While it is set, that arrow is drawn 1 px further out, so a key press shows as a one-frame
    * nudge.
    */
   private boolean leftFlash;
   private boolean rightFlash;
   /**
    * Wrapped gift description. Non-null means ScrollingMenu already holds it. handleGiftKey and
    * setState reset it.
    */
   private String[] giftDescLines;
   /**
    * Creativity not yet counted on the arrow grid page. drawArrowGridFilling drains it by up to 10
    * per frame, and that page only accepts the back key once it reaches 0.
    */
   int creditPoints;
   private Image cachedImage;
   /**
    * Replay selection, from 0 to concertIndex - 1. update wraps it in both directions, and it is
    * passed to concertScreen as songId.
    */
   private int performanceIndex;
   /**
    * Set when activity 0 starts for a brand-new tier-0 player, and used up on leaving state 6,
    * where the time notice is then shown once. Opening the activity tab clears it.
    */
   private boolean showTimeNotice = false;
   /**
    * Names of gifts just received, separated by '|'. When it is non-empty, leaving state 6 goes to
    * state 10, which splits it once into giftTokens. No code in this class sets it, and hide
    * clears it.
    */
   String giftListString;
   /**
    * One row per GameData.giftTypes entry, holding the giftTable indexes of unlocked gifts of that
    * type. groupGiftsByType builds it.
    */
   private int[][] giftsByType;
   /**
    * giftTokens, giftIds and giftTokenIndex work in parallel. Token k is a received gift's name,
    * giftIds[k] is its giftTable index from findGiftIndexes, and giftTokenIndex is the entry on
    * screen in state 10.
    */
   private String[] giftTokens;
   private int giftTokenIndex;
   private int[] giftIds;
   /**
    * Learning run state. learnTarget is the course's day count, read before the skill level rises.
    * In state 3, show advances one day per call while learnTick <= learnTarget, then saves and
    * ends. Example: with learnTarget 3, days advance on ticks 1, 2 and 3 and the save happens on
    * tick 4.
    */
   private boolean learning;
   private int learnTick;
   private int learnTarget;

   /**
    * Only the tutorial is created here. Images and other data stay null until show runs the state
    * 0 loading phases.
    */
   public MainGameScreen(GameApp gameHost) {
      this.gameHost = gameHost;
      this.tutorial = new Tutorial(this, gameHost.concertScene);
      // The gift browser starts at gift 3, the lower end of the 3 to 15 range that handleGiftKey
      // cycles through.
      this.giftIndex = 3;
   }

   /**
    * Clears the whole 240 by 320 screen, then draws the background and the top bar: three icons
    * from stacked cells of iconImage, then money, fame and daysLeft. Every page calls it first, so
    * it also erases the previous frame.
    */
   private void drawHeader() {
      this.graphics.setColor(5, 31, 105);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.drawImage(this.backImage, 0, 31, 0);
      // The left 120 px column of backImage is drawn again at (120, 31) with transform 2.
      GraphicsUtil.drawRegion(this.graphics, this.backImage, 0, 0, 120, 265, 2, 120, 31, 0);
      int[] iconX = new int[]{2, 99, 184};
      int[] iconY = new int[]{1, 4, 1};
      GraphicsUtil.drawRegion(this.graphics, iconImage, iconX[0], iconY[0], 0, 0, 22, 20);
      GraphicsUtil.drawRegion(this.graphics, iconImage, iconX[1], iconY[1], 0, 20, 22, 18);
      GraphicsUtil.drawRegion(this.graphics, iconImage, iconX[2], iconY[2], 0, 38, 22, 23);
      // Each counter sits at a fixed x next to its icon. Only the day count needs the width
      // returned by drawNumber, because a cell is drawn right after its digits.
      GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 29, 8, PlayerData.getInstance().money);
      GraphicsUtil.drawScoreDisplay(this.graphics, this.moneyImage, this.numPImage, this.signImage, 125, 8,
         PlayerData.getInstance().fame);
      int digitsWidth = GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 207, 8, PlayerData.getInstance().daysLeft);
      // moneyImage is read as 11 equal cells stacked vertically, and cell 10 is drawn right after
      // the day digits. Example: a 110 px tall strip gives 10 px cells, with cell 10 at y 100.
      GraphicsUtil.drawRegion(this.graphics, this.moneyImage, digitsWidth + 207, 8, 0, this.moneyImage.getHeight() / 11 * 10,
         this.moneyImage.getWidth(), this.moneyImage.getHeight() / 11);
   }

   // 课程列表
   private void drawCategoryList() {

      // States 3 and 9 share this course list. Rows are 39 px apart, starting at y 104.
      this.drawHeader();

      String[] activities = new String[]{"摄影:", "宣传:", "理财:", "管理:"};

      // 获取技能等级
      int[] skillLevels = new int[]{PlayerData.getInstance().skillCamera, PlayerData.getInstance().skillPromo,
         PlayerData.getInstance().skillFinance, PlayerData.getInstance().skillManage};

      // While a tutorial message is up, nothing below the header is drawn here. paint's closing
      // block runs drawTransition instead, so stateTimer still rises once per frame.
      if (this.tutorial.messageShown) {
         return;
      }

      if (!this.drawTransition()) {
         return;
      }

      this.graphics.setColor(242, 175, 88);

      // The highlight band is one text line tall. It is drawn 1 px above the row's text baseline.
      // The selected row's text is held back until the band has fully grown, so the text does not
      // show through the animation.
      boolean readyToDisplay = this.drawSelectionBand(15, 103 + categoryIndex * 39 - 1, 208, GameData.lineHeight);

      // A skill level equal to dayLimits.length or higher counts as maxed. Its day count and cost
      // are then left out rather than read past the end of the tables.
      for (int i = 0; i < activities.length; i++) {
         if (this.categoryIndex != i) {
            GraphicsUtil.drawText(this.graphics, activities[i], 20, 104 + i * 39, Graphics.TOP | Graphics.LEFT, 0xa0edfe, 0);
            if (skillLevels[i] < GameData.dayLimits.length) {
               GraphicsUtil.drawText(this.graphics, GameData.dayLimits[skillLevels[i]] + "天", 169, 104 + i * 39, Graphics.TOP | Graphics.RIGHT,
                  0xa0edfe, 0);
               GraphicsUtil.drawText(this.graphics, GameData.courseCosts[i][skillLevels[i]] + "", 220, 104 + i * 39, Graphics.TOP | Graphics.RIGHT,
                  0xa0edfe, 0);
            }
         } else if (this.categoryIndex == i && readyToDisplay) {
            GraphicsUtil.drawText(this.graphics, activities[i], 20, 104 + i * 39, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
            if (skillLevels[i] < GameData.dayLimits.length) {
               GraphicsUtil.drawText(this.graphics, GameData.dayLimits[skillLevels[i]] + "天", 169, 104 + i * 39, Graphics.TOP | Graphics.RIGHT,
                  0xffffff, 0);
               GraphicsUtil.drawText(this.graphics, GameData.courseCosts[i][skillLevels[i]] + "", 220, 104 + i * 39, Graphics.TOP | Graphics.RIGHT,
                  0xffffff, 0);
            }
         }

         // The level bar is drawn for every row except the selected one while its band is still
         // growing. Four nested rectangles, each 1 px smaller on every side, make the frame, and
         // the inner 59 by 7 area takes the level fill.
         if (this.categoryIndex != i || readyToDisplay) {
            this.graphics.setColor(0);
            this.graphics.fillRect(63, 104 + i * 39, 65, 13);
            this.graphics.setColor(0xffffff);
            this.graphics.fillRect(64, 104 + i * 39 + 1, 63, 11);
            this.graphics.setColor(0);
            this.graphics.fillRect(65, 104 + i * 39 + 2, 61, 9);
            this.graphics.setColor(92, 117, 148);
            this.graphics.fillRect(66, 104 + i * 39 + 3, 59, 7);
            int level = skillLevels[i];
            int barY = 104 + i * 39 + 3;
            int cellWidth = this.lvImage.getWidth() / 3;
            int cellHeight = this.lvImage.getHeight();
            // lvImage holds three equal cells, and level n draws the first n of them. The marker
            // from cell n - 1 of lvHeadImage sits at x 68 + (n - 1) * cellWidth, 7 px above the
            // bar. Example with cellWidth 19: level 2 fills 38 px and puts the marker at x 87.
            // Level 0, and any level above 3, draws an empty bar.
            switch (level) {
               case 1:
                  GraphicsUtil.drawRegion(this.graphics, this.lvImage, 66, barY, 0, 0, cellWidth * level, cellHeight);
                  GraphicsUtil.drawRegion(this.graphics, this.lvHeadImage, 68, barY - 7, 0, 0, this.lvHeadImage.getWidth() / 3, this.lvHeadImage.getHeight());
                  break;
               case 2:
                  GraphicsUtil.drawRegion(this.graphics, this.lvImage, 66, barY, 0, 0, cellWidth * level, cellHeight);
                  GraphicsUtil.drawRegion(this.graphics, this.lvHeadImage, cellWidth + 66 + 2, barY - 7, this.lvHeadImage.getWidth() / 3, 0, this.lvHeadImage.getWidth() / 3, this.lvHeadImage.getHeight());
                  break;
               case 3:
                  GraphicsUtil.drawRegion(this.graphics, this.lvImage, 66, barY, 0, 0, cellWidth * level, cellHeight);
                  GraphicsUtil.drawRegion(this.graphics, this.lvHeadImage, 68 + (cellWidth << 1), barY - 7,
                     this.lvHeadImage.getWidth() / 3 << 1, 0, this.lvHeadImage.getWidth() / 3, this.lvHeadImage.getHeight());
                  break;
               default:
                  break;
            }
         }
      }

      Hud.getInstance().drawKeyBar(this.graphics, 4, 0, 1);
   }

   //消息框
   private void drawMessage(Graphics g) {

      // Used for state 13. Lines start at y 60 and step by the font height plus 2 px. messageLines
      // is built in loading phase 15 and is null before then.
      this.drawHeader();

      if (!this.drawTransition()) {
         return;
      }

      int y = 60;
      for (int i = 0; i < messageLines.length; i++) {
         g.drawString(messageLines[i], 30, y, 0);
         y += g.getFont().getHeight() + 2;
      }

      Hud.getInstance().drawKeyBar(g, -1, 0, -1);
   }

   /**
    * Draws the selection band growing from its centre line. It uses 1/4 of the height on the first
    * call, 1/3 on the second, 1/2 on the third, and the full height from the fourth on, when it
    * returns true. Example with height 16: heights 4, 5 and 8 at offsets 2, 2 and 4 above the
    * centre, then 16 from y. Setting bandTick to 0 starts the animation again.
    */
   private boolean drawSelectionBand(int x, int y, int width, int height) {
      boolean done = false;
      this.graphics.setColor(243, 175, 87);
      if (4 - this.bandTick > 0) {
         // (4 - bandTick << 1) is ((4 - bandTick) * 2), because shift binds looser than minus.
         // So the band's top sits half its current height above the centre line.
         this.graphics.fillRect(x, y + (height >> 1) - height / (4 - this.bandTick << 1), width,
            height / (4 - this.bandTick));
         this.bandTick++;
      } else {
         done = true;
         this.graphics.fillRect(x, y, width, height);
      }

      return done;
   }

   /**
    * 绘制活动列表页
    */
   private void drawActivityList() {
      // The key bar is drawn before the tutorial check, so it still shows while a message covers
      // the list.
      this.drawHeader();

      Hud.getInstance().drawKeyBar(this.graphics, -1, 0, 1);

      if (this.tutorial.messageShown) {
         return;
      }

      // Seven rows, 23 px apart from y 90. Each row gets one icon: a lock on row 1 while the
      // player has neither creativity nor fame, the activity icon when fame meets column 2 of
      // unlockRequirements and the slot is open, goodImage when the slot is not open, and
      // otherwise a lock. Rows past the end of unlockRequirements get no icon and no figures.
      if (this.drawTransition()) {
         boolean transitionDone = this.drawSelectionBand(16, 89 + this.selectedIndex * 23, 206,
            GameData.lineHeight);

         for (int i = 0; i < 7; i++) {
            if (i == 1 && PlayerData.getInstance().creativity == 0 && PlayerData.getInstance().fame == 0) {
               // 初始锁定状态
               this.graphics.drawImage(this.luckImage, 20, 90 + i * 23, 0);
            } else if (i < GameData.unlockRequirements.length && PlayerData.getInstance().fame >= GameData.unlockRequirements[i][2] && PlayerData.getInstance().isSlotOpen(i)) {
               // 解锁状态
               GraphicsUtil.drawRegion(this.graphics, this.activityIconsImage, 20, 90 + i * 23, 0, i * 20, 19, 20);
            } else if (i < GameData.unlockRequirements.length && !PlayerData.getInstance().isSlotOpen(i)) {
               // 不可玩状态
               this.graphics.drawImage(this.goodImage, 20, 90 + i * 23, 0);
            } else if (i < GameData.unlockRequirements.length) {
               // 锁定状态
               this.graphics.drawImage(this.luckImage, 20, 90 + i * 23, 0);
            }

            if (this.selectedIndex == i && transitionDone) {
               // 选中并动画完成 - 白色文字
               GraphicsUtil.drawText(this.graphics, GameData.activityNames[i], 49, 90 + i * 23, Graphics.TOP | Graphics.LEFT, 16777215, 0);
            } else if (this.selectedIndex != i) {
               // 未选中 - 浅蓝色文字
               GraphicsUtil.drawText(this.graphics, GameData.activityNames[i], 49, 90 + i * 23, Graphics.TOP | Graphics.LEFT, 0xa0edfe, 0);
            }

            // The day cost is column 0 minus discounts[3][skillManage]. The money cost is column 1
            // less discounts[2][skillFinance] tenths of itself. Example: a cost of 100 with a
            // discount of 2 shows 100 - 100 * 2 / 10 = 80.
            if (this.selectedIndex == i && i < GameData.unlockRequirements.length && transitionDone) {
               // 选中并显示完成 - 显示详情
               GraphicsUtil.drawText(this.graphics,
                  GameData.unlockRequirements[i][0] - GameData.discounts[3][PlayerData.getInstance().skillManage] + "天",
                  136, 90 + i * 23, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
               GraphicsUtil.drawText(this.graphics,
                  GameData.unlockRequirements[i][1] - GameData.unlockRequirements[i][1]
                     * GameData.discounts[2][PlayerData.getInstance().skillFinance]
                     / 10 + "",
                  218, 90 + i * 23, Graphics.TOP | Graphics.RIGHT, 16777215, 0);
            } else if (i < GameData.unlockRequirements.length && this.selectedIndex != i) {
               // 未选中 - 浅蓝色文字显示详情
               GraphicsUtil.drawText(this.graphics,
                  GameData.unlockRequirements[i][0] - GameData.discounts[3][PlayerData.getInstance().skillManage] + "天",
                  136, 90 + i * 23, Graphics.TOP | Graphics.LEFT, 0xa0edfe, 0);
               GraphicsUtil.drawText(this.graphics,
                  GameData.unlockRequirements[i][1] - GameData.unlockRequirements[i][1]
                     * GameData.discounts[2][PlayerData.getInstance().skillFinance]
                     / 10 + "",
                  218, 90 + i * 23, Graphics.TOP | Graphics.RIGHT, 0xa0edfe, 0);
            }
         }
      }
   }

   /**
    * 绘制小游戏徽章
    */
   private void drawBadges() {
      // Bit i of PlayerData.flags decides whether badge i is drawn. gameImages entries that show
      // has not loaded stay null.
      for (int i = 0; i < GameData.iconPositions.length; i++) {
         if ((PlayerData.getInstance().flags >> i & 1) == 1) {
            this.graphics.drawImage(this.gameImages[i], GameData.iconPositions[i][0], GameData.iconPositions[i][1], 0);
         }
      }
   }

   /**
    * 虚化背景过渡动画
    */
   private boolean drawTransition() {
      // Panel opening animation shared by all panels. It returns true only once the panel is
      // complete, and that result gates each page's content. fromRects are the white frame sizes
      // and toRects the blurred inner regions for frames 2 to 7. Row 0 of toRects is empty, so
      // frame 2 shows only a thin white line.
      boolean done = false;
      int[][] fromRects = new int[][]{{5, 156, 222, 3}, {11, 147, 216, 21}, {11, 125, 216, 65}, {11, 103, 216, 114},
         {11, 74, 216, 176}, {11, 43, 216, 244}};
      int[][] toRects = new int[][]{{0, 0, 0, 0}, {15, 150, 208, 15}, {15, 128, 208, 59}, {15, 106, 208, 108},
         {15, 77, 208, 170}, {15, 47, 208, 236}};
      // The counter is raised first, so the first call after setState sees 1.
      this.stateTimer++;
      if (this.stateTimer == 1) {
         // The blur image is kept across page changes and is only made again after hide releases
         // it.
         if (this.blurBackground == null) {
            this.blurBackground = Image.createImage(this.otherBackImage.getWidth() * 26, this.otherBackImage.getHeight());
            Graphics g = this.blurBackground.getGraphics();

            for (int i = 0; i < 26; i++) {
               g.drawImage(this.otherBackImage, i * this.otherBackImage.getWidth(), 0, 0);
            }

            g.drawImage(this.homeBackImage, 135, 190, 0);
         }
      } else if (this.stateTimer >= 2 && this.stateTimer <= fromRects.length + 1) {
         this.graphics.setColor(0xffffff);
         this.graphics.fillRect(fromRects[this.stateTimer - 2][0], fromRects[this.stateTimer - 2][1],
            fromRects[this.stateTimer - 2][2], fromRects[this.stateTimer - 2][3]);
         GraphicsUtil.drawRegion(this.graphics, this.blurBackground, toRects[this.stateTimer - 2][0],
            toRects[this.stateTimer - 2][1], 0, 0, toRects[this.stateTimer - 2][2], toRects[this.stateTimer - 2][3]);
         // The bubbles are created on the last growth frame, sized to the final inner region, so
         // they already exist when frame 8 draws them.
         if (this.stateTimer == fromRects.length + 1) {
            this.bubbles = new BubbleField(toRects[toRects.length - 1][1], toRects[toRects.length - 1][2],
               toRects[toRects.length - 1][3] + toRects[toRects.length - 1][1], toRects[toRects.length - 1][3], 4, 14,
               5);
         }
      } else if (this.stateTimer > 0) {
         // From frame 8 on, the finished panel is drawn again each frame, because drawHeader has
         // just cleared the screen.
         done = true;
         this.graphics.setColor(0xffffff);
         this.graphics.fillRect(fromRects[fromRects.length - 1][0], fromRects[fromRects.length - 1][1],
            fromRects[fromRects.length - 1][2], fromRects[fromRects.length - 1][3]);
         GraphicsUtil.drawRegion(this.graphics, this.blurBackground, toRects[toRects.length - 1][0],
            toRects[toRects.length - 1][1], 0, 0, toRects[toRects.length - 1][2], toRects[toRects.length - 1][3]);
         // bubbles is created on frame 7. Any code that sets bubbles to null after that frame,
         // before the panel is redrawn, must also set stateTimer back to 0, as setState does.
         this.bubbles.draw(this.graphics, this.starBlueImage, 0, 0);
         // The panel title depends on state, and states with no case get no title. In state 6 the
         // figure is creativity minus the points not yet counted, so it climbs as
         // drawArrowGridFilling counts them in.
         String title = null;
         switch (this.state) {
            case 2:
               title = "创作室";
               break;
            case 3:
               title = "选择课程";
               break;
            case 4:
               title = "创作度:" + PlayerData.getInstance().creativity;
               break;
            case 5:
               title = "课程";
               break;
            case 6:
               if (!this.tutorial.messageShown) {
                  title = "创作度" + (PlayerData.getInstance().creativity - this.creditPoints);
               }
               break;
            case 7:
            case 8:
               title = "礼物";
               break;
            case 10:
               title = "获得";
               break;
            case 12:
               title = "回放";
               break;
            default:
               break;
         }

         if (title != null) {
            // The font goes back to textFont straight after the title, so the page's other text is
            // drawn in the normal font.
            this.graphics.setFont(GameData.titleFont);
            GraphicsUtil.drawText(this.graphics, title, 120, 56, Graphics.TOP | Graphics.HCENTER, 0xa2edff, 0);
            this.graphics.setFont(GameData.textFont);
         }
      }

      return done;
   }

   /**
    * State 8 popup: a white box using setState(8)'s geometry, menuTitleImage across its top and a
    * black outline below that image. Then come the title at (20, 52) and descLines centred from y
    * 166. Unlike the other panels, it has no transition.
    */
   private void drawPopupBox() {
      this.drawHeader();
      this.graphics.setColor(0xffffff);
      this.graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
      this.graphics.drawImage(this.menuTitleImage, this.boxX, this.boxY, 0);
      this.graphics.setColor(0);
      this.graphics.drawRect(this.boxX, this.boxY + this.menuTitleImage.getHeight(), this.boxWidth,
         this.boxHeight - this.menuTitleImage.getHeight());
      // Same title table as drawTransition, except that state 6 has no tutorial check and state 12
      // has no entry.
      String title = null;
      switch (this.state) {
         case 2:
            title = "创作室";
            break;
         case 3:
            title = "选择课程";
            break;
         case 4:
            title = "创作度:" + PlayerData.getInstance().creativity;
            break;
         case 5:
            title = "课程";
            break;
         case 6:
            title = "创作度" + (PlayerData.getInstance().creativity - this.creditPoints);
            break;
         case 7:
         case 8:
            title = "礼物";
            break;
         case 10:
            title = "获得";
            break;
         default:
            break;
      }

      if (title != null) {
         GraphicsUtil.drawText(this.graphics, title, 20, 52, Graphics.TOP | Graphics.LEFT, 0xffffff, 23682);
      }

      this.graphics.setColor(0);
      int i = 0;

      while (i < this.descLines.length) {
         this.graphics.drawString(this.descLines[i], 120, 166 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
         ++i;
      }

      Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
   }

   /**
    * State 5 detail for the course at categoryIndex. The wrapped title is centred from y 85, and
    * each level line follows below it at x 81 with a level marker to its left.
    */
   private void drawCategoryDetail() {
      this.drawHeader();

      Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);

      if (this.tutorial.messageShown) {
         return;
      }

      if (!this.drawTransition()) {
         return;
      }

      // 初始化标题文本(如果需要)
      if (this.wrappedText == null) {
         this.wrappedText = GraphicsUtil.wrapText(GameData.courseTexts[this.categoryIndex][0], 170);
      }

      // 显示标题
      this.graphics.setColor(0);

      for (int i = 0; i < this.wrappedText.length; i++) {
         GraphicsUtil.drawText(this.graphics, this.wrappedText[i], 120, 85 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xa2edff, 0);
      }

      // 显示各行内容
      int startY = 85 + this.wrappedText.length * GameData.lineHeight;
      int i = 1;

      // Entry 0 of a courseTexts row is the title. Entries 1 onward are the level lines, drawn just
      // below the wrapped title.
      while (i < GameData.courseTexts[this.categoryIndex].length) {
         GraphicsUtil.drawText(this.graphics, GameData.courseTexts[this.categoryIndex][i], 81,
            startY + (i - 1) * GameData.lineHeight, Graphics.TOP | Graphics.LEFT, 0xa2edff, 0);
         i++;
      }

      // 显示等级图标
      for (int j = 0; j < GameData.courseTexts[this.categoryIndex].length - 1; j++) {
         GraphicsUtil.drawRegion(this.graphics, this.lvHeadImage, 60,
            startY + j * GameData.lineHeight - 3, this.lvHeadImage.getWidth() / 3 * j, 0,
            this.lvHeadImage.getWidth() / 3, this.lvHeadImage.getHeight());
      }
   }

   /**
    * Arrow grid for state 6. Each frame it also drains creditPoints: 10 per frame with a
    * flipRandomMarker call each time, and any remainder below 10 in one step with fillMarkers.
    * Example: 25 goes 15, 5, 0, and fillMarkers runs on the third frame.
    */
   private void drawArrowGridFilling() {
      this.drawHeader();
      Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);

      if (this.tutorial.messageShown) {
         return;
      }

      if (!this.drawTransition()) {
         return;
      }

      // The count is drained before the grid is drawn, so this frame already shows the markers
      // changed by flipRandomMarker or fillMarkers.
      if (this.creditPoints >= 10) {
         this.creditPoints -= 10;
         PlayerData.getInstance().flipRandomMarker();
      } else if (this.creditPoints > 0) {
         this.creditPoints -= this.creditPoints;
         PlayerData.getInstance().fillMarkers();
      }

      // 绘制箭头网格背景
      this.graphics.setColor(0xffffff);

      // 根据层级确定列数
      int columns = 0;
      if (PlayerData.getInstance().tier == 0) {
         columns = 3;
      } else if (PlayerData.getInstance().tier == 1) {
         columns = 5;
      } else if (PlayerData.getInstance().tier == 2) {
         columns = 7;
      }

      // 绘制箭头格子
      for (int i = 0; i < PlayerData.getInstance().arrows.length; i++) {
         if (PlayerData.getInstance().arrows[i] < 0) {
            this.graphics.drawImage(this.pointerImages[this.pointerImages.length - 1],
               29 + i % columns * 27 + (7 - columns) * 27 / 2, 82 + i / columns * 20, 0);
         } else {
            this.graphics.drawImage(this.pointerImages[PlayerData.getInstance().arrows[i]],
               29 + i % columns * 27 + (7 - columns) * 27 / 2, 82 + i / columns * 20, 0);
         }
      }
   }

   /**
    * 绘制箭头网格
    */
   private void drawArrowGrid() {
      // State 4 shows the same grid without draining, 1 px lower than the filling view. Its key
      // bar is drawn after the grid, so it is not drawn while a tutorial message or the transition
      // is pending.
      this.drawHeader();

      if (this.tutorial.messageShown) {
         return;
      }

      if (!this.drawTransition()) {
         return;
      }

      // 绘制箭头网格背景
      this.graphics.setColor(0xffffff);

      // 根据层级确定列数
      int columns = 0;
      if (PlayerData.getInstance().tier == 0) {
         columns = 3;
      } else if (PlayerData.getInstance().tier == 1) {
         columns = 5;
      } else if (PlayerData.getInstance().tier == 2) {
         columns = 7;
      }

      // 绘制箭头格子
      for (int i = 0; i < PlayerData.getInstance().arrows.length; i++) {
         if (PlayerData.getInstance().arrows[i] < 0) {
            this.graphics.drawImage(this.pointerImages[this.pointerImages.length - 1],
               29 + i % columns * 27 + (7 - columns) * 27 / 2, 83 + i / columns * 20, 0);
         } else {
            this.graphics.drawImage(this.pointerImages[PlayerData.getInstance().arrows[i]],
               29 + i % columns * 27 + (7 - columns) * 27 / 2, 83 + i / columns * 20, 0);
         }
      }

      Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
   }

   /**
    * Dispatches on state once per frame, after counting the frame and storing graphics for the
    * helpers. The tutorial overlay at the end goes over any page, but only once drawTransition
    * reports the panel finished.
    */
   public final void paint(Graphics graphics) {
      this.frameCount++;
      this.graphics = graphics;

      switch (this.state) {
         case -1:
            this.drawHeader();
            this.drawBadges();
            PlayerData.getInstance().draw(this.graphics, 120, 204);
            break;
         case 0:
            // During loading, ProgressView draws from phase, which show advances.
            ProgressView.getInstance().draw(graphics, phase);
            break;
         case 1:
            this.drawHeader();
            this.drawBadges();
            PlayerData.getInstance().draw(this.graphics, 120, 204);

            int tabWidth = this.icon1Image.getWidth() / this.tabNames.length;
            int tabHeight = this.icon1Image.getHeight();
            int selectedTabWidth = this.iconHomeImage.getWidth() / this.tabNames.length;
            int selectedTabHeight = this.iconHomeImage.getHeight();
            // Slide-in: during phases 1 to 5 the tabs rise 15 px per frame, all drawn in the
            // unselected style. Example: phase 1 draws them at y 299, and phase 5 at y 239, the
            // row where they rest. Only then are the selected tab, its bubbles and its label
            // drawn.
            if (this.phase < 5) {
               this.phase++;

               for (int x = 0; x < this.tabNames.length; x++) {
                  GraphicsUtil.drawRegion(this.graphics, this.icon1Image, 21 + x * 42 - 1,
                     240 + (5 - this.phase) * 15 - 1, x * tabWidth, 0, tabWidth, tabHeight);
               }
            } else {
               for (int x = 0; x < this.tabNames.length; x++) {
                  // Tabs sit 42 px apart from x 20. The selected tab comes from iconHomeImage and
                  // is drawn 1 px higher and 1 px further left than the others.
                  if (this.selectedTab == x) {
                     GraphicsUtil.drawRegion(this.graphics, this.iconHomeImage, 21 + x * 42 - 2, 238, x * selectedTabWidth, 0,
                        selectedTabWidth, selectedTabHeight);
                  } else {
                     GraphicsUtil.drawRegion(this.graphics, this.icon1Image, 21 + x * 42 - 1, 239, x * tabWidth, 0,
                        tabWidth, tabHeight);

                     // Tier-0 hints. When money is below activity 0's cost, days are below
                     // dayLimits[0], or creativity is at the tier cap, the last tab blinks.
                     // Otherwise, while creativity is still 0, the first tab blinks. Both blinks
                     // apply only while that tab is not selected.
                     if (PlayerData.getInstance().tier == 0) {
                        if (PlayerData.getInstance().money < GameData.unlockRequirements[0][1]
                           || PlayerData.getInstance().daysLeft < GameData.dayLimits[0]
                           || PlayerData.getInstance().creativity >= GameData.creativityCaps[PlayerData.getInstance().tier]) {
                           this.blocked = true;
                           if (x == this.tabNames.length - 1 && this.frameCount / 3 % 3 == 0) {
                              GraphicsUtil.drawRegion(this.graphics, this.iconHomeImage, 21 + x * 42 - 2, 238, x * selectedTabWidth, 0,
                                 selectedTabWidth, selectedTabHeight);
                           }
                        }
                        if (!this.blocked && x == 0 && PlayerData.getInstance().creativity == 0
                           && this.frameCount / 3 % 3 == 0) {
                           GraphicsUtil.drawRegion(this.graphics, this.iconHomeImage, 21 + x * 42 - 2, 238, x * selectedTabWidth, 0,
                              selectedTabWidth, selectedTabHeight);
                        }
                     }
                  }
               }

               // bubbles is made lazily because setState and tab changes set it to null.
               if (this.bubbles == null) {
                  this.bubbles = new BubbleField(21, selectedTabWidth, 240 + (selectedTabHeight >> 1), selectedTabHeight, 1, 3, 3);
               }

               // The bubbles are built at the first tab's position and shifted by selectedTab * 42
               // when drawn, so changing tabs needs no rebuild.
               this.bubbles.draw(this.graphics, this.starImage, this.selectedTab * 42, 0);
               GraphicsUtil.drawText(this.graphics, GameData.categoryNames[this.selectedTab],
                  21 + this.selectedTab * 42 + (selectedTabWidth >> 1), selectedTabHeight + 240, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
            }

            Hud.getInstance().drawKeyBar(this.graphics, -1, 0, 1);
            break;
         case 2:
            this.drawActivityList();
            break;
         case 3:
            this.drawCategoryList();
            break;
         case 4:
            this.drawArrowGrid();
            break;
         case 5:
            this.drawCategoryDetail();
            break;
         case 6:
            this.drawArrowGridFilling();
            break;
         case 7:
            this.drawHeader();
            Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
            if (!this.tutorial.messageShown) {
               // Gift page: the name at y 93, then giftImage if the gift's flag is set or noImage
               // if not, then two arrows, then the description in ScrollingMenu. The description
               // is white for owned gifts and red for the rest.
               if (this.drawTransition()) {
                  GraphicsUtil.drawText(this.graphics, GameData.giftTable[this.giftIndex][0], 120, 93, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
                  if (PlayerData.getInstance().hasFlag(this.giftIndex)) {
                     this.graphics.drawImage(this.giftImage, 120, 123, Graphics.TOP | Graphics.HCENTER);
                  } else {
                     this.graphics.drawImage(this.noImage, 120, 123, Graphics.TOP | Graphics.HCENTER);
                  }

                  if (this.leftFlash) {
                     this.graphics.drawImage(this.upPointerImage, 37, 129, 0);
                     this.leftFlash = false;
                  } else {
                     this.graphics.drawImage(this.upPointerImage, 38, 129, 0);
                  }

                  if (this.rightFlash) {
                     // The right arrow is the same upPointer image, drawn through drawRegion with
                     // transform 2 at x 185, or at x 186 on a flash frame.
                     GraphicsUtil.drawRegion(this.graphics, this.upPointerImage, 0, 0,
                        this.upPointerImage.getWidth(), this.upPointerImage.getHeight(), 2, 186, 129, 0);
                     this.rightFlash = false;
                  } else {
                     GraphicsUtil.drawRegion(this.graphics, this.upPointerImage, 0, 0,
                        this.upPointerImage.getWidth(), this.upPointerImage.getHeight(), 2, 185, 129, 0);
                  }

                  // The description is wrapped, and the scroll area set up, only once per gift.
                  // handleGiftKey clears giftDescLines whenever giftIndex changes.
                  if (this.giftDescLines == null) {
                     this.giftDescLines = GraphicsUtil
                        .wrapText(GameData.giftTable[this.giftIndex][1] + "|" + GameData.giftTable[this.giftIndex][2], 180);
                     ScrollingMenu.getInstance().setup(26, 168, 185, 110, this.giftDescLines, GameData.lineHeight, 120,
                        17);
                  }

                  if (PlayerData.getInstance().hasFlag(this.giftIndex)) {
                     this.graphics.setColor(0xffffff);
                  } else {
                     this.graphics.setColor(0xff0000);
                  }

                  ScrollingMenu.getInstance().draw(this.graphics);
               }
            }
            break;
         case 8:
            this.drawPopupBox();
            break;
         case 9:
            this.drawCategoryList();
            break;
         case 10:
            this.drawHeader();
            // State 10 shows received gift giftTokenIndex: its name and the image that
            // setState(10) loaded. The key bar appears only once the transition is done.
            if (this.drawTransition()) {
               graphics.drawString(this.giftTokens[this.giftTokenIndex], 120, 90, Graphics.TOP | Graphics.HCENTER);
               graphics.drawImage(this.giftImage, 120, 120, Graphics.TOP | Graphics.HCENTER);
               Hud.getInstance().drawKeyBar(graphics, -1, 0, -1);
            }
            break;
         case 12:
            this.drawHeader();
            Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
            if (!this.tutorial.messageShown) {
               if (this.drawTransition()) {
                  // With no concerts held, the page shows only a notice. Otherwise it shows the
                  // replay image, the arrows and performanceIndex counted from 1.
                  if (PlayerData.getInstance().concertIndex == 0) {
                     GraphicsUtil.drawText(this.graphics, "您没开过演唱会", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xa2edff, 0);
                  } else {
                     this.graphics.drawImage(this.replayImage, 120, 123, Graphics.TOP | Graphics.HCENTER);
                     if (this.leftFlash) {
                        this.graphics.drawImage(this.upPointerImage, 37, 129, 0);
                        this.leftFlash = false;
                     } else {
                        this.graphics.drawImage(this.upPointerImage, 38, 129, 0);
                     }

                     if (this.rightFlash) {
                        GraphicsUtil.drawRegion(this.graphics, this.upPointerImage, 0, 0,
                           this.upPointerImage.getWidth(), this.upPointerImage.getHeight(), 2, 186, 129, 0);
                        this.rightFlash = false;
                     } else {
                        GraphicsUtil.drawRegion(this.graphics, this.upPointerImage, 0, 0,
                           this.upPointerImage.getWidth(), this.upPointerImage.getHeight(), 2, 185, 129, 0);
                     }

                     if (PlayerData.getInstance().concertIndex == 0) {
                        GraphicsUtil.drawText(this.graphics, "您没开过演唱会", 120, 178, Graphics.TOP | Graphics.HCENTER, 0xa2edff, 0);
                     } else {
                        GraphicsUtil.drawText(this.graphics, "第" + (this.performanceIndex + 1) + "场", 120, 178, Graphics.TOP | Graphics.HCENTER, 0xa2edff, 0);
                     }
                  }
               }
            }
            break;
         case 13:
            drawMessage(graphics);
            break;
         default:
            break;
      }

      // This also calls drawTransition, so while a tutorial message is up the panel animation
      // keeps running in states whose own drawing skips it. The overlay waits until that animation
      // is done.
      if (this.tutorial.messageShown && this.drawTransition()) {
         Tutorial.paintAll(graphics);
      }

   }

   /**
    * 处理活动列表 - 这里是常规游玩按键入口（开启游戏）
    */
   private void handleSelectKey() {
      // Keys -3 and -1 move up, and -4 and -2 move down. Confirm (-5) checks the chosen activity
      // for its fame lock, open slot, money and days, then either starts the stage on screen 4 or
      // shows the first reason that failed. Row 6 opens the arrow grid instead.
      switch (GameApp.currentKey) {
         case -7:
            this.setState(1);
            break;
         case -3:
         case -1:
            // Each move restarts the band animation by setting bandTick to 0.
            if (this.selectedIndex > 0) {
               this.selectedIndex--;
               this.bandTick = 0;
            }
            break;
         case -4:
         case -2:
            if (this.selectedIndex < GameData.activityNames.length - 1) {
               this.selectedIndex++;
               this.bandTick = 0;
            }
            break;
         case -5:
            switch (this.selectedIndex) {
               case 0:
                  // Activity 0 checks isSlotOpen before the fame lock, while the other activities
                  // check the fame lock first. This changes which message a locked, used-up row
                  // shows.
                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) { // 判断活动是否还能进行
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().fame < GameData.unlockRequirements[this.selectedIndex][2]) { // 判断是否解锁了游戏
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.unlockRequirements[this.selectedIndex][1] // 判断点数是否够
                     && PlayerData.getInstance().daysLeft >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().skillManage]) {
                     // Marks the one-time notice shown on leaving the grid. It applies only when
                     // this is a brand-new tier-0 player with no creativity, fame or performances,
                     // and this activity has not been played yet.
                     if (PlayerData.getInstance().tier == 0 && PlayerData.getInstance().creativity == 0
                        && PlayerData.getInstance().fame == 0 && PlayerData.getInstance().isSlotFree(this.selectedIndex)) {
                        if (PlayerData.getInstance().concertIndex == 0) {
                           this.showTimeNotice = true;
                        }
                     }

                     // findFreeSlot is given selectedIndex << 1, for example 6 for activity 3, and
                     // its result becomes the song number.
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.stageIndex = this.selectedIndex;
                     this.gameHost.gameScene.songId = GameData.songIds[this.selectedIndex][0];
                     // Activities differ only in the mode passed here: 1 for rows 0 and 3, 2 for
                     // rows 1, 2 and 5, and 3 for row 4.
                     this.gameHost.gameScene.setMode(1);
                     this.gameHost.showScreen(4);
                  } else if (PlayerData.getInstance().money < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().daysLeft < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().skillManage]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 1:
                  if (PlayerData.getInstance().fame < GameData.unlockRequirements[this.selectedIndex][2]) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  // Row 1 stays locked for a player with neither creativity nor fame. This matches
                  // the lock icon that drawActivityList draws for that row.
                  if (PlayerData.getInstance().creativity == 0 && PlayerData.getInstance().fame == 0) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) {
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.unlockRequirements[this.selectedIndex][1]
                     && PlayerData.getInstance().daysLeft >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().skillManage]) {
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.stageIndex = this.selectedIndex;
                     this.gameHost.gameScene.songId = GameData.songIds[this.selectedIndex][0];
                     this.gameHost.gameScene.setMode(2);
                     this.gameHost.showScreen(4);
                     return;
                  }

                  if (PlayerData.getInstance().money < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().daysLeft < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().skillManage]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                  }
                  break;
               case 2:
                  if (PlayerData.getInstance().fame < GameData.unlockRequirements[this.selectedIndex][2]) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) {
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.unlockRequirements[this.selectedIndex][1]
                     && PlayerData.getInstance().daysLeft >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().skillManage]) {
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.setStageIndex(this.selectedIndex);
                     this.gameHost.gameScene.setSongId(GameData.songIds[this.selectedIndex][0]);
                     this.gameHost.gameScene.setMode(2);
                     this.gameHost.showScreen(4);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().getDaysLeft() < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 3:
                  if (PlayerData.getInstance().getFame() < GameData.unlockRequirements[this.selectedIndex][2]) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) {
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() >= GameData.unlockRequirements[this.selectedIndex][1]
                     && PlayerData.getInstance().getDaysLeft() >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.setStageIndex(this.selectedIndex);
                     this.gameHost.gameScene.setSongId(GameData.songIds[this.selectedIndex][0]);
                     this.gameHost.gameScene.setMode(1);
                     this.gameHost.showScreen(4);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().getDaysLeft() < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 4:
                  if (PlayerData.getInstance().getFame() < GameData.unlockRequirements[this.selectedIndex][2]) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) {
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() >= GameData.unlockRequirements[this.selectedIndex][1]
                     && PlayerData.getInstance().getDaysLeft() >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.setStageIndex(this.selectedIndex);
                     this.gameHost.gameScene.setSongId(GameData.songIds[this.selectedIndex][0]);
                     this.gameHost.gameScene.setMode(3);
                     this.gameHost.showScreen(4);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().getDaysLeft() < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 5:
                  if (PlayerData.getInstance().getFame() < GameData.unlockRequirements[this.selectedIndex][2]) {
                     DialogManager.getInstance().show("尚未开启这个游戏", true);
                     return;
                  }

                  if (!PlayerData.getInstance().isSlotOpen(this.selectedIndex)) {
                     DialogManager.getInstance().show("此活动已经完成2次，请选择其他活动", true);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() >= GameData.unlockRequirements[this.selectedIndex][1]
                     && PlayerData.getInstance().getDaysLeft() >= GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     this.gameHost.gameScene.songNumber = PlayerData.getInstance()
                        .findFreeSlot(this.selectedIndex << 1);
                     this.gameHost.gameScene.setStageIndex(this.selectedIndex);
                     this.gameHost.gameScene.setSongId(GameData.songIds[this.selectedIndex][0]);
                     this.gameHost.gameScene.setMode(2);
                     this.gameHost.showScreen(4);
                     return;
                  }

                  if (PlayerData.getInstance().getMoney() < GameData.unlockRequirements[this.selectedIndex][1]) {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                  } else if (PlayerData.getInstance().getDaysLeft() < GameData.unlockRequirements[this.selectedIndex][0]
                     - GameData.discounts[3][PlayerData.getInstance().getSkillManage()]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                  }
                  break;
               // Row 6 is not a stage. It opens the arrow grid page, and setState(4) fills the
               // markers on entry.
               case 6:
                  this.setState(4);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

   }

   /**
    * 处理课程列表按键
    */
   private void handleCategoryKey() {
      // Course list keys: -7 returns to the tab bar, -6 opens the detail page for the row, -1 and
      // -2 move the row, and -5 asks to take the course.
      switch (GameApp.currentKey) {
         case -7:
            this.setState(1);
            this.wrappedText = null;
            break;
         case -6:
            this.wrappedText = null;
            this.setState(5);
            return;
         case -1:
            if (this.categoryIndex > 0) {
               this.categoryIndex--;
               this.wrappedText = null;
               this.bandTick = 0;
            }
            break;
         case -2:
            if (this.categoryIndex < GameData.courseTexts.length - 1) {
               this.categoryIndex++;
               this.wrappedText = null;
               this.bandTick = 0;
            }
            break;
         case -5:
            // Each course checks in turn that the skill is not maxed (errorMessages[0]), that
            // money covers courseCosts at the current level (errorMessages[2]), and that daysLeft
            // covers dayLimits at that level (errorMessages[1]). When all pass, a yes/no dialog
            // opens. update matches its exact text to carry out the purchase, so these strings
            // must stay identical to the ones in update.
            switch (this.categoryIndex) {
               case 0:
                  if (PlayerData.getInstance().skillCamera >= GameData.dayLimits.length) {
                     DialogManager.getInstance().show(GameData.errorMessages[0], true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.courseCosts[this.categoryIndex][PlayerData
                     .getInstance().skillCamera]) {
                     if (PlayerData.getInstance().daysLeft >= GameData.dayLimits[PlayerData.getInstance().skillCamera]) {
                        DialogManager.getInstance().show("是否学习摄影?", false);
                        return;
                     }
                  } else {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                     return;
                  }

                  if (PlayerData.getInstance().daysLeft < GameData.dayLimits[PlayerData.getInstance().skillCamera]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 1:
                  if (PlayerData.getInstance().skillPromo >= GameData.dayLimits.length) {
                     DialogManager.getInstance().show(GameData.errorMessages[0], true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillPromo]) {
                     if (PlayerData.getInstance().daysLeft >= GameData.dayLimits[PlayerData.getInstance().skillPromo]) {
                        DialogManager.getInstance().show("是否学习宣传？", false);
                        return;
                     }
                  } else {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                     return;
                  }

                  if (PlayerData.getInstance().daysLeft < GameData.dayLimits[PlayerData.getInstance().skillPromo]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 2:
                  if (PlayerData.getInstance().skillFinance >= GameData.dayLimits.length) {
                     DialogManager.getInstance().show(GameData.errorMessages[0], true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.courseCosts[this.categoryIndex][PlayerData
                     .getInstance().skillFinance]) {
                     if (PlayerData.getInstance().daysLeft >= GameData.dayLimits[PlayerData.getInstance().skillFinance]) {
                        DialogManager.getInstance().show("是否学习理财？", false);
                        return;
                     }
                  } else {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                     return;
                  }

                  if (PlayerData.getInstance().daysLeft < GameData.dayLimits[PlayerData.getInstance().skillFinance]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               case 3:
                  if (PlayerData.getInstance().skillManage >= GameData.dayLimits.length) {
                     DialogManager.getInstance().show(GameData.errorMessages[0], true);
                     return;
                  }

                  if (PlayerData.getInstance().money >= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillManage]) {
                     if (PlayerData.getInstance().daysLeft >= GameData.dayLimits[PlayerData.getInstance().skillManage]) {
                        DialogManager.getInstance().show("是否学习管理", false);
                        return;
                     }
                  } else {
                     DialogManager.getInstance().show(GameData.errorMessages[2], true);
                     return;
                  }

                  if (PlayerData.getInstance().daysLeft < GameData.dayLimits[PlayerData.getInstance().skillManage]) {
                     DialogManager.getInstance().show(GameData.errorMessages[1], true);
                     return;
                  }
                  break;
               default:
                  break;
            }
            return;
         default:
            break;
      }

   }

   /**
    * Per-frame input. An open dialog takes all keys. When it asks yes or no, back closes it, and -6
    * carries out whatever its text asked. The page logic runs only when no dialog is open.
    * GameApp.currentKey is cleared at the end of the page logic, so a key counts for only one
    * frame.
    */
   public final void update() {
      int dialogOpen;
      if (!DialogManager.getInstance().isVisible()) {
         dialogOpen = 0;
      } else {
         if (!DialogManager.getInstance().isConfirmMode()) {
            // Back closes a yes/no dialog without acting on it.
            if (GameApp.currentKey == -7) {
               DialogManager.getInstance().hide(false);
               GameApp.currentKey = 0;
            }

            if (GameApp.currentKey == -6) {
               // Each accepted course charges the cost and takes the day count at the current
               // level before raising the level, so the next purchase reads the next table column.
               // Example: with skillCamera 0, it charges courseCosts[categoryIndex][0], sets
               // learnTarget to dayLimits[0] and leaves skillCamera at 1. show, in state 3, then
               // spends the days.
               if (DialogManager.getInstance().getText().equals("是否学习摄影?")) {
                  PlayerData.getInstance().money -= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillCamera];
                  this.learnTarget = GameData.dayLimits[PlayerData.getInstance().skillCamera];
                  ++PlayerData.getInstance().skillCamera;
                  // The prompt is replaced by a dialog shown with true. This block only runs when
                  // isConfirmMode is false, so it is not entered again while learning runs.
                  DialogManager.getInstance().show("学习中", true);
                  this.learning = true;
                  this.learnTick = 0;
               } else if (DialogManager.getInstance().getText().equals("是否学习宣传？")) {
                  PlayerData.getInstance().money -= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillPromo];
                  this.learnTarget = GameData.dayLimits[PlayerData.getInstance().skillPromo];
                  ++PlayerData.getInstance().skillPromo;
                  DialogManager.getInstance().show("学习中", true);
                  this.learning = true;
                  this.learnTick = 0;
               } else if (DialogManager.getInstance().getText().equals("是否学习理财？")) {
                  PlayerData.getInstance().money -= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillFinance];
                  this.learnTarget = GameData.dayLimits[PlayerData.getInstance().skillFinance];
                  ++PlayerData.getInstance().skillFinance;
                  DialogManager.getInstance().show("学习中", true);
                  this.learning = true;
                  this.learnTick = 0;
               } else if (DialogManager.getInstance().getText().equals("是否学习管理")) {
                  PlayerData.getInstance().money -= GameData.courseCosts[this.categoryIndex][PlayerData.getInstance().skillManage];
                  this.learnTarget = GameData.dayLimits[PlayerData.getInstance().skillManage];
                  ++PlayerData.getInstance().skillManage;
                  DialogManager.getInstance().show("学习中", true);
                  this.learning = true;
                  this.learnTick = 0;
               } else if (DialogManager.getInstance().getText().equals("是否返回主菜单?")) {
                  SaveStore.getInstance().saveState();
                  DialogManager.getInstance().hide(false);
                  this.gameHost.showScreen(2);
               }

               GameApp.currentKey = 0;
            }
         }

         dialogOpen = 1;
      }

      // While any dialog is visible the page handles no keys. The method also returns before the
      // final clear, so currentKey is left alone while a confirm-mode dialog is up.
      if (dialogOpen != 0) {
         return;
      }

      // The tutorial sees the key first, but the page switch below still sees the same key.
      if (this.tutorial.messageShown) {
         this.tutorial.handleKey();
      }

      switch (this.state) {
         case 1:
            switch (GameApp.currentKey) {
               case -7:
                  DialogManager.getInstance().show("是否返回主菜单?", false);
                  break;
               // Moving between tabs keeps the bubbles, because paint offsets them by selectedTab.
               case -4:
                  if (this.selectedTab < this.tabNames.length - 1) {
                     this.selectedTab++;
                  }
                  break;
               case -3:
                  if (this.selectedTab > 0) {
                     this.selectedTab--;
                  }
                  break;
               case -5:
                  // Tab 0 always opens. Tabs 1 to 4 open only when showMessage(22) returns false.
                  // bubbles is cleared after any choice, so paint rebuilds the tab bar's bubbles
                  // if the screen stays on state 1.
                  switch (this.selectedTab) {
                     case 0:
                        this.showTimeNotice = false;
                        this.setState(2);
                        break;
                     case 1:
                        if (!this.tutorial.showMessage(22)) {
                           this.setState(3);
                        }
                        break;
                     case 2:
                        if (!this.tutorial.showMessage(22)) {
                           this.setState(7);
                        }
                        break;
                     case 3:
                        if (!this.tutorial.showMessage(22)) {
                           this.setState(12);
                        }
                        break;
                     // Tab 4 starts the day-advance run in state -1, which show carries out.
                     case 4:
                        if (!this.tutorial.showMessage(22)) {
                           this.setState(-1);
                        }
                        break;
                     default:
                        break;
                  }

                  this.bubbles = null;
                  break;
               default:
                  break;
            }
            break;
         case 2:
            this.handleSelectKey();
            break;
         case 3:
            this.handleCategoryKey();
            break;
         case 4:
            // On the grid page only back is handled, and it returns to the activity list.
            if (GameApp.currentKey == -7) {
               System.out.println("inputPointer");
               this.setState(2);
               GameApp.currentKey = 0;
            }
            break;
         case 5:
            if (GameApp.currentKey == -7) {
               GameApp.currentKey = 0;
               this.wrappedText = null;
               this.setState(3);
            }
            break;
         case 6:
            if (GameApp.currentKey == -7) {
               // The page can only be left once drawArrowGridFilling has drained creditPoints to
               // 0. Earlier back presses are ignored.
               if (this.creditPoints == 0) {
                  GameApp.currentKey = 0;
                  // Once the points are counted, received gifts are shown first in state 10.
                  // Otherwise the activity list comes back.
                  if (this.giftListString != null && this.giftListString.length() > 0) {
                     this.setState(10);
                  } else {
                     this.setState(2);
                  }

                  if (this.showTimeNotice) {
                     this.showTimeNotice = false;
                     DialogManager.getInstance().show("剩余时间已经消耗了一部分，演唱会临近。", true);
                  }

                  // With 8 or fewer days left the page moves on. At 0 it goes to the day-advance
                  // state, whose show call fills the markers and switches to screen 5. Otherwise
                  // tutorial message 13 is offered.
                  if (PlayerData.getInstance().daysLeft <= 8) {
                     if (PlayerData.getInstance().daysLeft == 0) {
                        this.setState(-1);
                     } else {
                        this.tutorial.showMessage(13);
                     }
                  }
               }
            }
            break;
         case 7:
            this.handleGiftKey();
            break;
         case 8:
            switch (GameApp.currentKey) {
               case -7:
                  this.setState(7);
                  break;
               default:
                  break;
            }
            break;
         case 10:
            // Confirm goes to the next received gift. setState(10) again reloads the image and
            // restarts the panel. After the last gift, confirm shows the concert notice once, when
            // a concert has just been held and the flag is not yet set, or otherwise returns to the tab bar.
            if (GameApp.currentKey == -5 && this.giftTokenIndex < this.giftIds.length - 1) {
               this.giftTokenIndex++;
               this.setState(10);
            } else if (GameApp.currentKey == -5) {
               if (this.gameHost.concertHeld && !SaveStore.getConcertFlag()) {
                  this.state = 13;
                  this.stateTimer = 0;
                  SaveStore.setConcertFlag();
               } else {
                  this.setState(1);
               }
            }
            break;
         case 12:
            switch (GameApp.currentKey) {
               case -7:
                  this.setState(1);
                  break;
               case -5:
                  // Replay works only once a concert exists. performanceIndex is passed as the
                  // concert screen's songId before switching to screen 6.
                  if (PlayerData.getInstance().concertIndex > 0) {
                     this.gameHost.concertScreen.choice = 2;
                     this.gameHost.concertScreen.nextScreen = 3;
                     this.gameHost.concertScreen.songId = this.performanceIndex;
                     this.gameHost.showScreen(6);
                  }
                  break;
               case -4:
                  // Right wraps from the last performance to 0, and left wraps from 0 to the last.
                  // With no concerts, both stay at 0. Either direction sets its flash flag for one
                  // frame.
                  if (this.performanceIndex < PlayerData.getInstance().concertIndex - 1) {
                     this.performanceIndex++;
                     this.rightFlash = true;
                  } else {
                     this.performanceIndex = 0;
                     this.rightFlash = true;
                  }
                  break;
               case -3:
                  if (this.performanceIndex > 0) {
                     this.performanceIndex--;
                     this.leftFlash = true;
                  } else {
                     this.performanceIndex = Math.max(PlayerData.getInstance().concertIndex - 1, 0);
                     this.leftFlash = true;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 13:
            // The keypad '5' is accepted here along with the confirm key.
            if (GameApp.currentKey == -5 || GameApp.currentKey == Canvas.KEY_NUM5) {
               this.setState(1);
            }
            break;
         default:
            break;
      }

      // Clearing the key here makes each key press act once, including in handlers that call
      // setState part way through.
      GameApp.currentKey = 0;
   }

   // 礼物页按键：礼物编号在 3 到 15 之间循环
   private void handleGiftKey() {
      // Every key goes to ScrollingMenu.scroll first, before the gift-change checks.
      ScrollingMenu.getInstance().scroll(GameApp.currentKey);
      switch (GameApp.currentKey) {
         case -7:
            this.setState(1);
            break;
         case -4:
            // Right goes to the next gift and wraps from 15 to 3. Gift n's image is file n + 1, so
            // giftIndex 4 loads /image/game/gift/5.png. Clearing giftDescLines makes paint wrap
            // the new text.
            if (this.giftIndex < 15) {
               this.giftIndex++;
               this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIndex + 1) + ".png");
               this.rightFlash = true;
               this.giftDescLines = null;
               break;
            }

            this.giftIndex = 3;
            this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIndex + 1) + ".png");
            this.rightFlash = true;
            this.giftDescLines = null;
            break;
         case -3:
            // Left goes to the previous gift and wraps from 3 to 15, with the same image reload
            // and text reset.
            if (this.giftIndex > 3) {
               this.giftIndex--;
               this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIndex + 1) + ".png");
               this.leftFlash = true;
               this.giftDescLines = null;
               break;
            }

            this.giftIndex = 15;
            this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIndex + 1) + ".png");
            this.leftFlash = true;
            this.giftDescLines = null;
            break;
         default:
            break;
      }
   }

   /**
    * Groups unlocked gifts by type. The first pass counts them, so each row of giftsByType can be
    * allocated to exactly the right size. The second pass fills the rows with giftTable indexes.
    * Bit j of PlayerData.flags unlocks gift j. A gift whose type matches no entry in giftTypes is
    * left out.
    */
   private void groupGiftsByType() {
      // A gift whose type string equals more than one giftTypes entry is counted and stored in
      // every matching row. The count pass and the fill pass use the same test, so the rows fill
      // exactly.
      this.giftsByType = new int[GameData.giftTypes.length][];
      int[] counts = new int[GameData.giftTypes.length];

      int j;
      for (j = 0; j < GameData.giftTable.length; j++) {
         if ((PlayerData.getInstance().flags >> j & 1) == 1) {
            for (int j2 = 0; j2 < GameData.giftTypes.length; j2++) {
               if (GameData.giftTable[j][2].equals(GameData.giftTypes[j2])) {
                  counts[j2]++;
               }
            }
         }
      }

      for (j = 0; j < GameData.giftTypes.length; j++) {
         this.giftsByType[j] = new int[counts[j]];
      }

      int[] index = new int[GameData.giftTypes.length];

      for (j = 0; j < GameData.giftTable.length; j++) {
         if ((PlayerData.getInstance().flags >> j & 1) == 1) {
            for (int j2 = 0; j2 < GameData.giftTypes.length; j2++) {
               if (GameData.giftTable[j][2].equals(GameData.giftTypes[j2])) {
                  this.giftsByType[j2][index[j2]] = j;
                  index[j2]++;
               }
            }
         }
      }

      // The image for the current giftIndex is loaded here because handleGiftKey only loads one on
      // a key press.
      this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIndex + 1) + ".png");
   }

   /**
    * Maps each received gift name to the first giftTable row whose column 0 matches it. A name
    * with no match keeps the array default 0, so setState(10) loads image file 1 for it.
    */
   private static int[] findGiftIndexes(String[] names) {
      int[] indexes = new int[names.length];

      for (int i = 0; i < indexes.length; i++) {
         for (int j = 0; j < GameData.giftTable.length; j++) {
            if (names[i].equals(GameData.giftTable[j][0])) {
               indexes[i] = j;
               break;
            }
         }
      }

      return indexes;
   }

   /**
    * Releases images and the per-visit gift data, and returns the screen to state 0, phase 0, so
    * the next show calls run the whole loading sequence again. giftIndex, performanceIndex and the
    * tutorial are kept.
    */
   public final void hide() {
      this.backImage = null;
      this.iconImage = null;
      this.activityIconsImage = null;
      this.iconHomeImage = null;
      this.icon1Image = null;
      this.homeBackImage = null;
      this.menuTitleImage = null;
      this.lvHeadImage = null;
      this.lvImage = null;
      this.moneyImage = null;
      this.replayImage = null;

      for (int i = 0; i < this.pointerImages.length; i++) {
         this.pointerImages[i] = null;
      }

      this.pointerImages = null;
      this.upPointerImage = null;
      this.numPImage = null;
      this.signImage = null;
      this.noImage = null;
      this.otherBackImage = null;
      this.starImage = null;
      this.starBlueImage = null;
      this.luckImage = null;
      this.goodImage = null;
      this.blurBackground = null;
      this.giftListString = null;
      this.state = 0;
      this.defaultState = 1;
      this.phase = 0;
      this.giftTokenIndex = 0;
      this.giftTokens = null;
      this.giftIds = null;
      // gameImages is null if hide runs before loading phase 1 or twice in a row. The early return
      // comes after every other reset.
      if (this.gameImages == null) return;
      for (int i = 0; i < this.gameImages.length; i++) {
         this.gameImages[i] = null;
      }

      this.gameImages = null;
   }

   /**
    * Per-call work for three states. State -1 advances one day per call, state 0 runs one loading
    * phase per call, and state 3 drives a learning session.
    */
   public final void show() {
      switch (this.state) {
         case -1:
            // Day-advance run: each call advances a day and shows a dialog frame picked by
            // daysLeft. When exactly 8 days are left it returns to the tab bar, and once no days
            // remain it fills the markers and switches to screen 5.
            if (PlayerData.getInstance().daysLeft > 0) {
               PlayerData.getInstance().advanceDay();
               DialogManager.getInstance().show(DialogManager.lightFrames[PlayerData.getInstance().daysLeft % DialogManager.busyFrames.length], true);
               if (PlayerData.getInstance().daysLeft == 8) {
                  DialogManager.getInstance().hide(false);
                  this.setState(1);
               }
            } else {
               PlayerData.getInstance().fillMarkers();
               DialogManager.getInstance().hide(false);
               this.gameHost.showScreen(5);
            }
         // State -1 falls through into default and returns, so it skips the phase handling below.
         default:
            return;
         case 0:
            // Loading steps by phase. Phases 0, 7 and 16 to 24 load nothing but still count, so
            // ProgressView keeps moving, and phase 25 ends loading. The order matters: phase 1
            // allocates gameImages before phases 8 and 9 fill it, and phase 2 resets PlayerData
            // before SaveStore.loadKeepScores runs in phase 14.
            if (this.phase == 1) {
               this.selectedTab = 0;
               this.gameImages = new Image[9];
               this.backImage = GraphicsUtil.loadImage("/image/game/back.png");
               this.iconImage = GraphicsUtil.loadImage("/image/icon.png");
            } else if (this.phase == 2) {
               PlayerData.getInstance().reset();
               DanceResources.getInstance().loadImages(0);
            } else if (this.phase == 3) {
               DanceResources.getInstance().loadData(0, 0);
               DanceResources.getInstance().loadData(0, 2);
            } else if (this.phase == 4) {
               DanceResources.getInstance().loadData(0, 1);
            } else if (this.phase == 5) {
               this.activityIconsImage = GraphicsUtil.loadImage("/image/home/game.png");
               this.iconHomeImage = GraphicsUtil.loadImage("/image/home/icon.png");
               this.icon1Image = GraphicsUtil.loadImage("/image/home/icon1.png");
            } else if (this.phase == 6) {
               this.homeBackImage = GraphicsUtil.loadImage("/image/home/back.png");
               this.menuTitleImage = GraphicsUtil.loadImage("/image/home/menutitle.png");
               // The result of this load, and of the two unstored loads in phase 10, is not kept
               // by this class.
               GraphicsUtil.loadImage("/image/home/gameTitle1.png");
            } else if (this.phase == 7) {
            } else if (this.phase == 8) {
               for (int i = 3; i < 7; i++) {
                  this.gameImages[i] = GraphicsUtil.loadImage("/image/game/" + (i + 1) + ".png");
               }
            } else if (this.phase == 9) {
               for (int i = 7; i < 9; i++) {
                  this.gameImages[i] = GraphicsUtil.loadImage("/image/game/" + (i + 1) + ".png");
               }
            } else if (this.phase == 10) {
               this.lvHeadImage = GraphicsUtil.loadImage("/image/home/lvhead.png");
               this.lvImage = GraphicsUtil.loadImage("/image/home/lv.png");
               this.moneyImage = GraphicsUtil.loadImage("/image/home/money.png");
               GraphicsUtil.loadImage("/image/home/gameTitle.png");
               GraphicsUtil.loadImage("/image/pointer.png");
            } else if (this.phase == 11) {
               this.replayImage = GraphicsUtil.loadImage("/image/home/replay.png");
               // The array is created again here because hide sets it to null.
               if (this.pointerImages == null) {
                  this.pointerImages = new Image[5];
               }

               this.pointerImages[0] = GraphicsUtil.loadImage("/image/home/pUp.png");
               this.pointerImages[1] = GraphicsUtil.loadImage("/image/home/pDown.png");
               this.pointerImages[2] = GraphicsUtil.loadImage("/image/home/pLeft.png");
               this.pointerImages[3] = GraphicsUtil.loadImage("/image/home/pRight.png");
               this.pointerImages[4] = GraphicsUtil.loadImage("/image/home/p.png");
               this.upPointerImage = GraphicsUtil.loadImage("/image/upPointer.png");
               this.numPImage = GraphicsUtil.loadImage("/image/home/numP.png");
               this.signImage = GraphicsUtil.loadImage("/image/home/sign.png");
            } else if (this.phase == 12) {
               this.noImage = GraphicsUtil.loadImage("/image/home/no.png");
               this.otherBackImage = GraphicsUtil.loadImage("/image/home/otherBack.png");
               this.starImage = GraphicsUtil.loadImage("/image/home/star.png");
               this.starBlueImage = GraphicsUtil.loadImage("/image/home/starBlue.png");
            } else if (this.phase == 13) {
               this.luckImage = GraphicsUtil.loadImage("/image/home/luck.png");
               this.goodImage = GraphicsUtil.loadImage("/image/home/good.png");
            } else if (this.phase == 14) {
               SaveStore.getInstance().loadKeepScores();
            } else if (this.phase == 15) {
               this.tutorial.loadProgress();
               this.tutorial.clearFlag();
               this.messageLines = GraphicsUtil.wrapText("下次演唱会的时间已经安排出来了!请抓紧时间创作单曲!创作之余记得多在课堂里学习啊.", 178);
            }

            ++this.phase;
            // setState(defaultState) sets phase back to 0, and the tab bar then uses phase for its
            // slide-in.
            if (this.phase >= 25) {
               this.setState(this.defaultState);
            }
            break;
         case 3:
            // Learning session started by update. Nothing happens here unless learning is set.
            if (!this.learning) {
               return;
            }

            ++this.learnTick;
            // The busy frame shown is learnTick modulo busyFrames.length, so the dialog cycles
            // through the frames while the days pass.
            if (this.learnTick <= this.learnTarget) {
               PlayerData.getInstance().advanceDay();
               DialogManager.getInstance().show(DialogManager.busyFrames[this.learnTick % DialogManager.busyFrames.length], true);
            } else {
               SaveStore.getInstance().saveState();
               DialogManager.getInstance().show("学习完成", true);
               this.learning = false;
            }
      }

   }

   /**
    * Called only by setState(2), before the new state is stored. setState's tail then sets state
    * to 2 and phase to 0, whichever branch runs here.
    */
   private void checkUnlocks() {
      if (PlayerData.getInstance().daysLeft <= 0 && this.selectedTab == 4) {
         this.giftDescLines = null;
         this.stateTimer = 0;
         if (this.tutorial.showMessage(2)) {
            this.bubbles = null;
         }

         this.gameHost.showScreen(5);
         this.phase = 0;
         this.state = 0;
      } else {
         // Fame milestones map to tutorial messages 18 to 21 in order. The first call to
         // showMessage that returns true clears bubbles and ends the scan, so at most one
         // milestone message is shown per call. Example: with fame 600, message 18 is tried, then
         // 19.
         int[] thresholds = new int[]{200, 500, 1000, 2000};

         for (int i = 0; i < thresholds.length; ++i) {
            if (PlayerData.getInstance().fame >= thresholds[i] && this.tutorial.showMessage(i + 18)) {
               this.bubbles = null;
               return;
            }
         }
      }
   }

   /**
    * Tier 2 offers tutorial message 17 and tier 1 offers message 16. Any other tier offers none.
    */
   private void chooseRoute() {
      if (PlayerData.getInstance().tier == 2) {
         this.tutorial.showMessage(17);
      } else if (PlayerData.getInstance().tier == 1) {
         this.tutorial.showMessage(16);
      }

   }

   /**
    * Every change first offers the new state number to tutorial.showMessage, then drops
    * cachedImage and bubbles. Most cases end in the common tail, which clears giftDescLines and
    * restarts the panel animation. The early-return branches set those fields themselves.
    */
   public final void setState(int newState) {
      this.tutorial.showMessage(newState);
      this.cachedImage = null;
      this.bubbles = null;
      switch (newState) {
         case 1:
            // With 8 or fewer days left, chooseRoute is not called, so no route message is
            // offered.
            if (PlayerData.getInstance().daysLeft <= 8) {
               this.giftDescLines = null;
               this.stateTimer = 0;
               this.state = newState;
               this.phase = 0;
               return;
            }

            this.chooseRoute();
            break;
         case 2:
            this.checkUnlocks();
            break;
         case 4:
            PlayerData.getInstance().fillMarkers();
            break;
         case 7:
            this.groupGiftsByType();
            break;
         case 8:
            this.boxX = 23;
            this.boxY = 148;
            this.boxWidth = 193;
            this.boxHeight = 101;
            // The detail box reads giftsByType[0][giftIndex], so it relies on groupGiftsByType
            // having run (state 7) and on the first type having more than giftIndex entries.
            this.descLines = GraphicsUtil.wrapText(GameData.giftTable[this.giftsByType[0][this.giftIndex]][0] + "|" + GameData.giftTable[this.giftsByType[0][this.giftIndex]][1], 186);
            break;
         case 10:
            // Received gifts are split and mapped once and kept until hide. The image for
            // giftTokenIndex is loaded on every call, so update can step through the gifts by
            // calling setState(10) again.
            if (this.giftListString != null && this.giftListString.length() != 0) {
               if (this.giftTokens == null) {
                  this.giftTokens = GraphicsUtil.splitOnBar(this.giftListString, '|');
                  this.giftIds = findGiftIndexes(this.giftTokens);
               }

               this.giftImage = GraphicsUtil.loadImage("/image/game/gift/" + (this.giftIds[this.giftTokenIndex] + 1) + ".png");
               break;
            }

            // With nothing received, state 10 is skipped. The concert notice in state 13 appears
            // once, when a concert was held and SaveStore's flag is not yet set. Otherwise the tab
            // bar comes back directly.
            this.stateTimer = 0;
            if (this.gameHost.concertHeld && !SaveStore.getConcertFlag()) {
               this.state = 13;
               this.stateTimer = 0;
               SaveStore.setConcertFlag();
               return;
            }

            this.state = 1;
            this.chooseRoute();
            this.phase = 0;
            return;
         case 13:
            this.stateTimer = 0;
            break;
         default:
            break;
      }

      this.giftDescLines = null;
      this.stateTimer = 0;
      this.state = newState;
      this.phase = 0;
   }

   /**
    * Does nothing. Key -7 is handled per state in update.
    */
   public final void back() {
   }
}
