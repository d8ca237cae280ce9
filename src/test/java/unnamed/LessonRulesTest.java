package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a lesson rests on, run on a new career with the game loop paused. */
public class LessonRulesTest {

   /**
    * Shared by every test here. Each test puts back the tier and skills it changes, because JUnit
    * does not promise the order of the tests.
    */
   static GameApp app;
   static PlayerData p;

   @BeforeClass
   public static void newCareerThenHideTheCanvas() throws Exception {
      app = Phone.toTitle();
      // Select the new game, select the mode, then answer yes on the dialog that asks to clear the
      // save.
      Phone.press(-5);
      Phone.press(-5);
      Phone.press(-6);
      assertTrue(Phone.until(app.homeScene, "state", 1, 10));
      app.hideNotify(); // as when a call comes in: the loop no longer reads keys or paints
      // Lets the tick already under way end before fields are set by hand.
      Thread.sleep(300);
      p = PlayerData.getInstance();
   }

   /** The lesson's song has stopped after its second pass: the results are taken. */
   static void results(int mode, int activity, int hits) throws Exception {
      GameScene lesson = app.gameScene;
      Phone.set(app, "currentScreen", lesson);
      lesson.setMode(mode);
      lesson.setStageIndex(activity);
      lesson.songNumber = activity << 1;
      Phone.set(lesson, "phase", Integer.valueOf(1));
      Phone.set(lesson, "startTime", Integer.valueOf(1));
      Phone.set(lesson, "loadStatus", Integer.valueOf(1));
      Phone.set(lesson, "resultTimer", Integer.valueOf(25));
      p.hitCount = hits;
      SoundPlayer.getInstance().playMidi("/song/game/0.mid", 1); // prefetched, not playing
      // One show runs the results and goes home. The assertion below fails if the lesson stays
      // current.
      lesson.show();
      assertSame(app.homeScene, Phone.screen());
   }

   @Test
   public void creativityIsFivePerHitOrThreeInTheDrillUpToTheTiersMaximum() throws Exception {
      // Mode 1 pays 5 per hit (20 hits: 100). Mode 3, the drill, pays 3 (20 hits: 60 more, 160).
      // The tier caps the total at 240 for tier 0, 400 for tier 1 and 560 for tier 2.
      p.tier = 0;
      p.creativity = 0;
      results(1, 0, 20);
      assertEquals(100, p.creativity);
      assertEquals(100, app.homeScene.creditPoints);
      assertEquals(6, app.homeScene.defaultState); // home opens on the arrows
      results(3, 4, 20);
      assertEquals(160, p.creativity);
      results(2, 1, 20); // 100 would pass the city tier's 240
      assertEquals(240, p.creativity);
      // creditPoints is only what was added: 240 - 160 = 80, and 0 once at the cap.
      assertEquals(80, app.homeScene.creditPoints);
      results(2, 1, 20);
      assertEquals(0, app.homeScene.creditPoints);
      p.tier = 1;
      results(2, 1, 40);
      // 240 + 40 × 5 = 440 is cut to 400. At tier 2, 400 + 200 = 600 is cut to 560.
      assertEquals(400, p.creativity);
      p.tier = 2;
      results(2, 1, 40);
      assertEquals(560, p.creativity);
      p.tier = 0;
   }

   @Test
   public void aLessonCostsItsMoneyAndDaysLessTheFinanceAndManagementSkills() throws Exception {
      p.money = 5000;
      p.daysLeft = 20;
      p.skillFinance = 0;
      p.skillManage = 0;
      results(1, 0, 0); // 500, 3 days
      assertEquals(4500, p.money);
      assertEquals(17, p.daysLeft);
      p.skillFinance = 2; // finance: 20 % off
      p.skillManage = 1; // management: a day less
      results(2, 5, 0); // 2500, 5 days
      // 2500 less 20 % is 2000, and 5 days less one from 17 leave 13.
      assertEquals(4500 - 2000, p.money);
      assertEquals(13, p.daysLeft);
      p.skillFinance = 0;
      p.skillManage = 0;
   }

   @Test
   public void moneyOf80000And150000And250000BringsGifts3To5Once() throws Exception {
      // Each gift sets its own flag bit, 3 to 5, which keeps it from being given twice. The list
      // ends every gift name with '|'.
      p.flags = 0;
      p.money = 79999;
      results(1, 0, 0);
      assertEquals(0, p.flags);
      assertEquals("", app.homeScene.giftListString);
      // Money of 80000 counts even though the lesson's 500 is also taken.
      p.money = 80000;
      results(1, 0, 0);
      assertEquals(1 << 3, p.flags);
      assertEquals(GameData.giftTable[3][0] + "|", app.homeScene.giftListString);
      p.money = 80000;
      results(1, 0, 0);
      assertEquals("", app.homeScene.giftListString);
      // 250000 passes both remaining thresholds at once: gifts 4 and 5 come in one list, and the
      // flags become 0x38.
      p.money = 250000;
      results(1, 0, 0);
      assertEquals(GameData.giftTable[4][0] + "|" + GameData.giftTable[5][0] + "|", app.homeScene.giftListString);
      assertEquals(7 << 3, p.flags);
   }

   @Test
   public void fillMarkersShowsOneArrowForEveryTenCreativity() {
      p.tier = 0;
      // Only the low two bits, the dealt direction, are kept, to compare after the fill.
      p.arrows = SaveStore.createEmptyState();
      byte[] directions = new byte[p.arrows.length];
      for (int i = 0; i < directions.length; i++) {
         directions[i] = (byte) (p.arrows[i] & 3);
      }
      p.creativity = 135;
      p.fillMarkers();
      // 135 gives 13. The remainder under ten shows nothing, and a second fill shows no more.
      assertEquals(13, Phone.arrowsShown());
      p.fillMarkers();
      assertEquals(13, Phone.arrowsShown());
      p.creativity = 240;
      p.fillMarkers();
      // At 240 every arrow of the tier-0 grid is shown, and each byte is its direction alone.
      assertEquals(24, Phone.arrowsShown());
      for (int i = 0; i < directions.length; i++) {
         assertEquals(directions[i], p.arrows[i]); // shown as they were dealt
      }
      p.tier = 1;
      // A fresh grid, so the tier-1 count starts from nothing.
      p.arrows = SaveStore.createEmptyState();
      p.creativity = 400;
      p.fillMarkers();
      assertEquals(40, Phone.arrowsShown());
      p.tier = 0;
   }

   /** One cue as loadPaths lays it: prepare (4) at 3400, the key's move 5 is due by 4200 (else 6), idle at 5000. */
   static void cue(int mode, int difficulty) {
      DanceResources.getInstance().loadData(0, 0);
      p.clearSession();
      p.difficulty = difficulty;
      p.setState(mode);
      p.excludedFrames = new int[] {0};
      p.keyActions = new int[9];
      p.keyActions[5] = 5;
      p.keyActions[4] = 8; // another move
      p.setKeyframes(new int[][] {{0, 0}, {3400, 4}, {4200, 6}, {5000, 0}});
      p.npc1Frame = p.npc2Frame = 5; // both assistants dance the move together
      p.npc1Step = p.npc2Step = 0;
      p.lastMoveKind = 0;
      p.hitCount = 0;
      GameApp.currentKey = 0;
      for (int i = 0; i < 3; i++) {
         p.advanceKeyframe(0); // idle ticks: a lock left by the last move runs out
      }
      // Enters the prepare frame, so a key now falls before the 4200 cue.
      p.advanceKeyframe(3400);
   }

   static void key(int digit, int time) {
      // Digit key codes are the characters' codes: '0' is 48, so 5 gives 53.
      GameApp.currentKey = 48 + digit;
      p.advanceKeyframe(time);
   }

   /**
    * lastMoveKind is 0 before a verdict, 1 for a hit and 2 for a miss.
    */
   @Test
   public void aKeyInTheWindowBeforeTheCueHitsAndAnEarlyOrOtherKeyMisses() {
      cue(1, 0);
      key(5, 3900); // easy: 400 ms before the cue
      assertEquals(1, p.lastMoveKind);
      assertEquals(1, p.hitCount);
      assertEquals(5, p.frame);
      // A hit is not undone when the dancer returns to idle.
      p.advanceKeyframe(5000);
      assertEquals(1, p.lastMoveKind);

      cue(1, 0);
      key(5, 3700); // too early
      assertEquals(2, p.lastMoveKind);
      assertEquals(0, p.hitCount);

      // On hard, 300 ms before the cue misses and 100 ms before hits.
      cue(1, 1);
      key(5, 3900); // hard: only 200 ms
      assertEquals(2, p.lastMoveKind);
      cue(1, 1);
      key(5, 4100);
      assertEquals(1, p.lastMoveKind);

      cue(1, 0);
      key(4, 3900); // mode 1 takes key 5 only
      assertEquals(0, p.lastMoveKind);
      p.advanceKeyframe(4200);
      p.advanceKeyframe(5000); // the cue went by: missed when the dancer falls back to idle
      assertEquals(2, p.lastMoveKind);

      // In mode 2 key 4 acts, but its move (8) is not the cued one, so the cue is missed.
      cue(2, 0);
      key(4, 3900); // the other move's key
      p.advanceKeyframe(4200);
      p.advanceKeyframe(5000);
      assertEquals(2, p.lastMoveKind);
      assertEquals(0, p.hitCount);
   }

   @Test
   public void inTheDrillTheMoveMustStartWithinAFrameOfItsCue() {
      DanceResources.getInstance().loadData(0, 0);
      for (int painted = 1; painted <= 2; painted++) {
         p.clearSession();
         p.excludedFrames = new int[] {0};
         // Key 7 maps to move 28, the one cued at 4000.
         p.keyActions = new int[] {0, 0, 0, 0, 31, 0, 30, 28, 0, 29, 0};
         p.setKeyframes(new int[][] {{0, 0}, {4000, 28}}); // left foot at 4000
         p.hitCount = 0;
         GameApp.currentKey = 0;
         p.advanceTurn(0);
         GameApp.currentKey = 55; // 7: left foot
         p.advanceTurn(3900);
         p.frameTime = painted; // frames drawn between the key and the cue
         p.advanceTurn(4000);
         // One frame between the key and the cue still hits; two frames miss.
         assertEquals(painted == 1 ? 1 : 2, p.lastMoveKind);
         assertEquals(painted == 1 ? 1 : 0, p.hitCount);
      }
   }
}
