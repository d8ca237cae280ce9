/*
 * Works the home screen's four pages and the concert tab's day countdown by sending key presses to
 * the running MIDlet and reading private fields through Phone. At the start of each test,
 * newCareer walks back to the title from whatever screen an earlier test left, starts a new game
 * and refreshes the shared app, home and pd. openTab and leaveLesson then move between the tab
 * bar, the pages and lessons. PlayerData is one shared instance, so tests set its fields directly
 * to reach locked, refused or owned cases.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The home screen (MainGameScreen) tabs other than playing a lesson, driven by keys in the running MIDlet. */
public class HomeScreenTest {

   static GameApp app;
   static MainGameScreen home;
   static PlayerData pd;

   static int state(Object screen) throws Exception {
      return Phone.num(screen, "state");
   }

   static Tutorial tutorial() throws Exception {
      return (Tutorial) Phone.get(home, "tutorial");
   }

   static String dialog() {
      // Returns null when no dialog is open, so a test can check for no dialog with assertNull.
      DialogManager d = DialogManager.getInstance();
      return d.isVisible() ? d.getText() : null;
   }

   static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         Phone.press(key);
      }
   }

   /** From wherever the last test left the phone, back to the title as a user would, then title item 0 (new game). */
   static void newCareer() throws Exception {
      app = Phone.start();
      home = app.homeScene;
      pd = PlayerData.getInstance();
      // A concert screen is left through Phone.toTitle and a lesson through leaveLesson, because
      // the loop below handles only the home screen.
      if (Phone.screen() == app.concertScreen) {
         Phone.toTitle();
      }
      if (Phone.screen() == app.gameScene) {
         leaveLesson();
      }
      // At most 50 rounds on the home screen. State 0 is waited out, the return question is
      // answered yes with -6, an open message is closed with select, and otherwise the right soft
      // key asks to return.
      for (int i = 0; i < 50 && Phone.screen() == home; i++) {
         if (state(home) == 0) {
            Thread.sleep(100);
         } else if ("是否返回主菜单?".equals(dialog())) {
            Phone.press(-6);
         } else {
            Phone.press(tutorial().messageShown ? -5 : -7);
         }
      }
      // Waits for the title menu (state 2), then moves its cursor up to item 0.
      assertTrue(Phone.until(app.titleScene, "state", 2, 20));
      while (Phone.num(app.titleScene, "menuIndex") != 0) {
         Phone.press(-1);
      }
      // Select twice raises the clear-save question, which -6 answers yes; the home screen then
      // opens in its tab bar state.
      Phone.press(-5);
      Phone.press(-5);
      assertEquals("清空存档吗？", dialog());
      Phone.press(-6);
      assertTrue(Phone.until(home, "state", 1, 10));
   }

   static void closeTutorials() throws Exception {
      // The bound of five ends the loop if messages keep coming.
      for (int i = 0; i < 5 && tutorial().messageShown; i++) {
         Phone.press(-5);
      }
   }

   /** Opens tab n from the tab bar, closes its first-visit message and puts the cursor on the first row. */
   static void openTab(int n) throws Exception {
      // Left (-3) or right (-4) moves one tab at a time toward n.
      while (Phone.num(home, "selectedTab") != n) {
         Phone.press(Phone.num(home, "selectedTab") > n ? -3 : -4);
      }
      Phone.press(-5);
      closeTutorials();
      // Only pages 0 and 1 have a list cursor (selectedIndex and categoryIndex); up presses bring
      // it back to row 0.
      while (n < 2 && Phone.num(home, n == 0 ? "selectedIndex" : "categoryIndex") > 0) {
         Phone.press(-1);
      }
   }

   /** Leaves a lesson once it has loaded, back to the home tab bar. */
   static void leaveLesson() throws Exception {
      // Phase 0 is the lesson's loading bar. The right soft key is pressed only after it passes,
      // waiting up to 5 s.
      for (int i = 0; i < 50 && Phone.num(app.gameScene, "phase") == 0; i++) {
         Thread.sleep(100);
      }
      Phone.press(-7);
      assertTrue(Phone.until(home, "state", 1, 10));
   }

   @Test
   public void theTabBarOpensEachPageAfterItsFirstVisitMessageAndYesOnTheRightSoftKeySavesForTheTitle() throws Exception {
      newCareer();
      // the first message, closed by select, leads to the next one
      assertTrue(tutorial().messageShown);
      assertEquals(1, Phone.num(tutorial(), "currentIndex"));
      Phone.press(-5);
      assertTrue(tutorial().messageShown);
      assertEquals(0, Phone.num(tutorial(), "currentIndex"));
      Phone.press(-5);
      assertFalse(tutorial().messageShown);
      // A new career starts with tier 0's days and 5000 money.
      assertEquals(GameData.startDays[0], pd.daysLeft);
      assertEquals(5000, pd.money);

      // Left reaches tab 0. Each tab opens a page state (2, 3, 7, 12) whose first-visit message
      // has the same index, and the right soft key returns to the tab bar, state 1.
      Phone.press(-3);
      assertEquals(0, Phone.num(home, "selectedTab"));
      int[] pages = {2, 3, 7, 12};
      for (int tab = 0; tab < pages.length; tab++) {
         if (tab > 0) {
            Phone.press(-4);
         }
         assertEquals(tab, Phone.num(home, "selectedTab"));
         Phone.press(-5);
         assertEquals(pages[tab], state(home));
         assertTrue("first visit message of tab " + tab, tutorial().messageShown);
         assertEquals(pages[tab], Phone.num(tutorial(), "currentIndex"));
         Phone.press(-5);
         assertFalse(tutorial().messageShown);
         Phone.press(-7);
         assertEquals(1, state(home));
      }
      // a second visit shows no message
      Phone.press(-5);
      assertEquals(12, state(home));
      assertFalse(tutorial().messageShown);
      Phone.press(-7);

      // 演唱会 passes the days one per frame down to day 8, then back to the tab bar
      press(-4, 2);
      // Two presses of right from tab 3 end on tab 4, so the bar stops at its last tab.
      assertEquals(4, Phone.num(home, "selectedTab"));
      Phone.press(-5);
      assertTrue(Phone.until(home, "state", 1, 5));
      assertEquals(8, pd.daysLeft);
      assertNull(dialog());

      // On the tab bar, the right soft key asks whether to return; pressed again, it answers no.
      // Asked a second time, -6 answers yes, the game saves and the title opens.
      Phone.press(-7);
      assertEquals("是否返回主菜单?", dialog());
      Phone.press(-7);
      assertNull(dialog());
      assertSame(home, Phone.screen());
      Phone.press(-7);
      Phone.press(-6);
      assertTrue(Phone.waitFor(app.titleScene, 5));
      // Reads back the save for the current difficulty; the tenth int, after nine are skipped,
      // holds the days left.
      RecordStore rs = RecordStore.openRecordStore(SaveStore.getInstance().musicStores[pd.difficulty], false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      in.skipBytes(9 * 4);
      assertEquals("days saved", 8, in.readInt());
   }

   @Test
   public void aPlayableActivityOpensItsLessonLoadingAndTheSeventhRowShowsTheArrowsEarned() throws Exception {
      newCareer();
      closeTutorials();
      openTab(0);
      assertEquals(2, state(home));
      // With creativity 55, the seventh row's page (state 4) marks one arrow per 10 creativity, so
      // 5 grid entries are non-negative.
      pd.creativity = 55;
      press(-2, 6);
      Phone.press(-5);
      closeTutorials();
      assertEquals(4, state(home));
      int shown = 0;
      for (int i = 0; i < pd.arrows.length; i++) {
         shown += pd.arrows[i] >= 0 ? 1 : 0;
      }
      assertEquals(5, shown);
      Phone.press(-7);
      assertEquals(2, state(home));

      // Six ups return to row 0, and select opens its lesson on the game screen in mode 1, still
      // loading.
      press(-1, 6);
      Phone.press(-5);
      assertSame(app.gameScene, Phone.screen());
      assertEquals(1, Phone.num(app.gameScene, "mode"));
      assertEquals("loading bar", 0, Phone.num(app.gameScene, "phase"));
   }

   @Test
   public void activityLocksSayWhyARowCannotBePlayedAndManagementCutsTheDaysNeeded() throws Exception {
      newCareer();
      closeTutorials();
      openTab(0);
      String[] why = new String[5];
      // row 1 stays shut while creativity and fame are both 0; row 2 needs fame 200
      Phone.press(-2);
      Phone.press(-5);
      why[0] = dialog();
      Phone.press(-5);
      Phone.press(-2);
      Phone.press(-5);
      why[1] = dialog();
      Phone.press(-5);
      // row 0 played twice since the last concert
      pd.occupied = 3;
      press(-1, 2);
      Phone.press(-5);
      why[2] = dialog();
      Phone.press(-5);
      pd.occupied = 0;
      // With the slots freed, 499 money is refused for funds; with money restored, 2 days left is
      // refused for days.
      pd.money = 499;
      Phone.press(-5);
      why[3] = dialog();
      Phone.press(-5);
      pd.money = 5000;
      pd.daysLeft = 2;
      Phone.press(-5);
      why[4] = dialog();
      Phone.press(-5);
      assertArrayEquals(new String[] {"尚未开启这个游戏", "尚未开启这个游戏", "此活动已经完成2次，请选择其他活动", "资金不足", "剩余天数不够了"}, why);
      assertEquals(2, state(home));

      // 节奏军训 (5 days, fame 1000) with management level 2 needs 3 days, and opens in mode 3
      pd.fame = 1000;
      pd.skillManage = 2;
      pd.daysLeft = 3;
      // From row 0, four downs reach that row.
      press(-2, 4);
      Phone.press(-5);
      assertSame(app.gameScene, Phone.screen());
      assertEquals(3, Phone.num(app.gameScene, "mode"));

      // row 1 opens in mode 2 once there is creativity
      leaveLesson();
      // openTab puts the cursor back on row 0, so one down reaches row 1.
      openTab(0);
      pd.creativity = 10;
      Phone.press(-2);
      Phone.press(-5);
      assertSame(app.gameScene, Phone.screen());
      assertEquals(2, Phone.num(app.gameScene, "mode"));
   }

   @Test
   public void aCourseIsBoughtForItsPriceAndDaysAndRaisesItsLevel() throws Exception {
      newCareer();
      closeTutorials();
      openTab(1);
      assertEquals(3, state(home));
      // 理财: 实习 costs courseCosts[2][0] and dayLimits[0] days
      press(-2, 2);
      Phone.press(-5);
      assertEquals("是否学习理财？", dialog());
      // The right soft key answers no and nothing changes; select followed by -6 then confirms the
      // purchase.
      Phone.press(-7);
      assertNull(dialog());
      assertEquals(0, pd.skillFinance);
      Phone.press(-5);
      Phone.press(-6);
      assertEquals("学习完成", dialog());
      assertEquals(1, pd.skillFinance);
      // Price and days come from the first column of each table as level 0 becomes 1.
      assertEquals(5000 - GameData.courseCosts[2][0], pd.money);
      assertEquals(GameData.startDays[0] - GameData.dayLimits[0], pd.daysLeft);
      Phone.press(-5);
      assertNull(dialog());

      // the left soft key opens the course's text page, the right soft key leaves it
      Phone.press(-6);
      closeTutorials();
      assertEquals(5, state(home));
      Phone.press(-7);
      assertEquals(3, state(home));
      Phone.press(-7);
      assertEquals(1, state(home));
   }

   @Test
   public void aCourseIsRefusedForMoneyDaysOrWhenFullyLearned() throws Exception {
      newCareer();
      closeTutorials();
      openTab(1);
      String[] why = new String[3];
      // Each refusal is raised on its own: money one below the first course's price, then days one
      // below the first level's days, then camera at the last level. Money stays 5000 throughout.
      pd.money = GameData.courseCosts[0][0] - 1;
      Phone.press(-5);
      why[0] = dialog();
      Phone.press(-5);
      pd.money = 5000;
      pd.daysLeft = GameData.dayLimits[0] - 1;
      Phone.press(-5);
      why[1] = dialog();
      Phone.press(-5);
      pd.skillCamera = GameData.dayLimits.length;
      Phone.press(-5);
      why[2] = dialog();
      Phone.press(-5);
      assertArrayEquals(new String[] {"资金不足", "剩余天数不够了", "这门课程已经学满了"}, why);
      assertEquals(5000, pd.money);
   }

   @Test
   public void theGiftPageCyclesGiftsThreeToFifteenAndListsTheOwnedOnesByType() throws Exception {
      newCareer();
      closeTutorials();
      // owned: 水晶吊灯 (3), 升降舞台 (10), 新人奖 (12), 舞台烟火 (15)
      pd.flags = 1 << 3 | 1 << 10 | 1 << 12 | 1 << 15;
      openTab(2);
      assertEquals(7, state(home));
      int[][] byType = (int[][]) Phone.get(home, "giftsByType");
      assertArrayEquals(new int[] {3}, byType[0]);
      assertArrayEquals(new int[] {10, 15}, byType[1]);
      assertArrayEquals(new int[] {12}, byType[2]);

      // The gift cursor starts at 3 and cycles 3 to 15. Left from 3 wraps to 15, and right from 15
      // wraps to 3 and then to 4.
      assertEquals(3, Phone.num(home, "giftIndex"));
      Phone.press(-3);
      assertEquals(15, Phone.num(home, "giftIndex"));
      Phone.press(-4);
      Phone.press(-4);
      assertEquals(4, Phone.num(home, "giftIndex"));
      press(-3, 2);
      Phone.press(-4);
      assertEquals(3, Phone.num(home, "giftIndex"));
      Phone.press(-7);
      assertEquals(1, state(home));
   }

   @Test
   public void theReplayPageNeedsAConcertThenReplaysTheChosenOneAndComesBack() throws Exception {
      newCareer();
      closeTutorials();
      openTab(3);
      assertEquals(12, state(home));
      // 您没开过演唱会: right, left and select change nothing
      Phone.press(-4);
      Phone.press(-3);
      Phone.press(-5);
      assertSame(home, Phone.screen());
      assertEquals(12, state(home));

      // two concerts held: left and right wrap over them
      pd.concertIndex = 2;
      // performanceIndex cycles over the two concerts: right from 0 gives 1, right again wraps to
      // 0, and left wraps back to 1.
      Phone.press(-4);
      assertEquals(1, Phone.num(home, "performanceIndex"));
      Phone.press(-4);
      assertEquals(0, Phone.num(home, "performanceIndex"));
      Phone.press(-3);
      assertEquals(1, Phone.num(home, "performanceIndex"));
      // Select replays concert 1 on the concert screen with choice 2, and the right soft key
      // brings back the replay page.
      Phone.press(-5);
      assertSame(app.concertScreen, Phone.screen());
      assertEquals(2, app.concertScreen.choice);
      assertEquals(1, app.concertScreen.songId);
      assertTrue(Phone.until(app.concertScreen, "state", 1, 10));
      Phone.press(-7);
      assertTrue(Phone.until(home, "state", 12, 10));
   }
}
