/*
 * Drives the running MIDlet through whole concerts with simulated key presses and checks the
 * results through private fields read by Phone. newCareer brings whatever screen an earlier test
 * left back to the title menu, starts a new game and stops on the concert tab. toConcert then
 * enters the concert past its messages, and untilSong, endSong and endConcert step the song and
 * its passes through to the pay tally. All tests share one MIDlet and the PlayerData singleton, so
 * each one starts with newCareer and sets the PlayerData fields it depends on before entering the
 * concert.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The concert, reached as a player does: title, new game, the home screen's 演唱会 tab, select. */
public class ConcertTest {

   /**
    * Phone.get returns the field boxed, so this casts to Boolean; a field of another type would
    * throw ClassCastException.
    */
   static boolean flag(Object o, String field) throws Exception {
      return ((Boolean) Phone.get(o, field)).booleanValue();
   }

   /** Back to the title menu from wherever an earlier test left the game, then a new game, on the 演唱会 tab. */
   static GameApp newCareer() throws Exception {
      // When the concert screen is up with choice 1, it is left through Phone.toTitle before the
      // key loop below runs.
      GameApp app = Phone.start();
      if (Phone.screen() == app.concertScreen && Phone.num(app.concertScreen, "choice") == 1) {
         Phone.toTitle();
      }
      DialogManager d = DialogManager.getInstance();
      // The loop is bounded to 200 rounds and stops on the title's state 2 once no dialog is open.
      // Each round presses one key chosen by the current screen and state, or sleeps 100 ms to let
      // the game loop advance when no case matches.
      for (int i = 0; i < 200 && !(Phone.screen() == app.titleScene && Phone.num(app.titleScene, "state") == 2 && !d.isVisible()); i++) {
         Object s = Phone.screen();
         int state = Phone.num(s, "state");
         if (d.isVisible()) {
            Phone.press(d.isConfirmMode() ? -5 : -6); // a notice is closed, 是否返回主菜单? is answered yes
         } else if (s == app.homeScene && (state == 10 || state == 13 || flag(Phone.get(s, "tutorial"), "messageShown"))
               || s == app.concertScene && state > 1) {
            // Select moves past the home reward page (state 10), the next-concert notice (13), any
            // open tutorial message, and the concert's pages after play state 1.
            Phone.press(-5);
         } else if (state == 1 || s == app.titleScene && state > 2) {
            // In state 1 the right soft key asks whether to return to the main menu, and the next
            // round answers that question; on the title it backs out of pages past state 2.
            Phone.press(-7);
         } else {
            Thread.sleep(100);
         }
      }
      // Moves the title menu's cursor up to item 0, new game.
      while (Phone.num(app.titleScene, "menuIndex") > 0) {
         Phone.press(-1);
      }
      // Select twice opens a new game and raises the clear-save question, and -6 answers yes; the
      // home screen then settles in its tab bar state 1.
      Phone.press(-5);
      Phone.press(-5);
      Phone.press(-6); // 清空存档吗？
      assertTrue(Phone.until(app.homeScene, "state", 1, 10));
      // Up to five first-visit messages are closed with select; the bound ends the loop if
      // messages keep coming.
      for (int i = 0; i < 5 && flag(Phone.get(app.homeScene, "tutorial"), "messageShown"); i++) {
         Phone.press(-5);
      }
      // Four presses of right (-4) reach tab 4, the concert tab, which the assert checks.
      for (int i = 0; i < 4; i++) {
         Phone.press(-4);
      }
      assertEquals(4, Phone.num(app.homeScene, "selectedTab"));
      return app;
   }

   /** Select on the 演唱会 tab with one day left, then past the concert's messages. */
   static GameState toConcert(GameApp app) throws Exception {
      // With one day left, select on the concert tab counts straight down to 0 and opens the
      // concert, without the stop at day 8 that the first test shows.
      PlayerData.getInstance().daysLeft = 1;
      Phone.press(-5);
      GameState gs = app.concertScene;
      // State 4 shows the concert's messages; select closes them one at a time, up to 20, until
      // the state changes.
      assertTrue(Phone.until(gs, "state", 4, 10));
      for (int i = 0; i < 20 && Phone.num(gs, "state") == 4; i++) {
         Phone.press(-5);
      }
      return gs;
   }

   static void untilSong(GameState gs) throws Exception {
      // Waits for play state 1, then up to 5 s in 100 ms steps for musicStartTime to be set, since
      // every note time is measured from it.
      assertTrue(Phone.until(gs, "state", 1, 5));
      for (int i = 0; i < 50 && Phone.num(gs, "musicStartTime") == 0; i++) {
         Thread.sleep(100);
      }
   }

   /** The song's end as the player reports it: back to PREFETCHED. */
   static void endSong() throws Exception {
      ((Player) Phone.get(SoundPlayer.getInstance(), "player")).stop();
      // The half second lets the game loop see the stopped player and move on to the next pass or
      // to the tally.
      Thread.sleep(500);
   }

   /** Ends the song (both passes of a two-pass song) and waits for the pay tally. */
   static void endConcert(GameState gs) throws Exception {
      untilSong(gs);
      endSong();
      // A two-pass song is still in state 1 after its first pass ends, so a second stop is needed;
      // a one-pass song has already left state 1 by then.
      if (Phone.num(gs, "state") == 1) {
         endSong();
      }
      assertTrue(Phone.until(gs, "state", 2, 3));
   }

   /**
    * Reads the store's first record as ints, as many whole 4-byte words as it holds; the tests use
    * slot 9, the saved days left.
    */
   static int[] header(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      int[] values = new int[in.available() / 4];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readInt();
      }
      return values;
   }

   @Test
   public void selectOnTheConcertTabCountsTheDaysDownToDayEightThenToTheConcert() throws Exception {
      GameApp app = newCareer();
      PlayerData pd = PlayerData.getInstance();
      // Select shows the preparation notice while the days count down, and the home screen comes
      // back to its tab bar at day 8 with the notice gone.
      Phone.press(-5);
      assertEquals("灯光、音乐准备！", DialogManager.getInstance().getText());
      assertTrue(Phone.until(app.homeScene, "state", 1, 5));
      assertEquals(8, pd.daysLeft);
      assertFalse(DialogManager.getInstance().isVisible());
      // A second select counts the rest down to 0 and opens the concert; the game is saved on the
      // way, so slot 9 of the easy store holds 0.
      Phone.press(-5);
      GameState gs = app.concertScene;
      assertTrue(Phone.waitFor(gs, 5));
      assertEquals(0, pd.daysLeft);
      assertEquals(0, header("musiceasy")[9]); // saved at day 0
      // the first concert explains the arrows (14), then welcomes (15)
      assertTrue(Phone.until(gs, "state", 4, 10));
      Object tips = Phone.get(gs, "tutorial");
      assertEquals(14, Phone.num(tips, "currentIndex"));
      Phone.press(-5);
      assertEquals(15, Phone.num(tips, "currentIndex"));
      assertTrue(flag(tips, "messageShown"));
      Phone.press(-5);
      assertTrue(Phone.until(gs, "state", 1, 2));
   }

   @Test
   public void theArrowsHitNotesInTheirWindowAndTheSecondPassPlaysTheOtherHalf() throws Exception {
      GameApp app = newCareer();
      PlayerData pd = PlayerData.getInstance();
      pd.creativity = 240; // creativity for all 24 arrows, shown at the countdown's end
      pd.flags |= 1 << 10 | 1 << 11; // the lift and the light rays, owned
      GameState gs = toConcert(app);
      assertEquals(5, Phone.num(gs, "state"));
      // The owned lift starts well below the stage at the countdown (state 5). It is sampled every
      // 20 ms, for up to 2 s, to find the highest offset it reaches.
      int lift = Phone.num(gs, "liftOffset");
      assertTrue(lift < -20);
      for (int i = 0; i < 100 && Phone.num(gs, "state") == 5; i++) {
         lift = Math.max(lift, Phone.num(gs, "liftOffset"));
         Thread.sleep(20);
      }
      assertTrue(lift > -4); // risen before the song
      untilSong(gs);
      byte[] marks = pd.arrows;
      byte[] types = (byte[]) Phone.get(gs, "noteTypes");
      int[] times = (int[]) Phone.get(gs, "noteTimes");
      // Tier 0 has 24 arrows, so each pass plays 12 notes.
      assertEquals(12, types.length);
      // Up, down, left and right are -1 to -4. The digit keys 2, 8, 4 and 6 (codes 50, 56, 52, 54)
      // act as the same arrows. The third key is the next arrow over, so it is wrong on purpose.
      int[] arrows = {-1, -2, -3, -4};
      int[] digits = {50, 56, 52, 54};
      int[] keys = {arrows[types[0]], digits[types[1]], arrows[(types[2] + 1) % 4]};
      for (int n = 0; n < 3; n++) {
         // Each key is pressed 20 ms after its note time, inside the hit window.
         while ((int) System.currentTimeMillis() - Phone.num(gs, "musicStartTime") < times[n] + 20) {
            Thread.sleep(5);
         }
         Phone.press(keys[n]);
         // noteIndex moves on for a hit and for a wrong key alike.
         assertEquals(n + 1, Phone.num(gs, "noteIndex"));
      }
      assertEquals(2, Phone.num(gs, "comboCount")); // arrow and digit hit, the wrong key missed
      // Each hit pays 100 at tier 0, so two hits pay 200.
      assertEquals(200, Phone.num(gs, "payTotal"));
      assertTrue(flag(gs, "missEffectActive"));
      // The right soft key raises the return question mid-song; pressing it again answers no, and
      // the song keeps running.
      Phone.press(-7);
      assertEquals("是否返回主菜单?", DialogManager.getInstance().getText());
      Phone.press(-7);
      assertFalse(DialogManager.getInstance().isVisible());
      // a note let pass is a miss
      while ((int) System.currentTimeMillis() - Phone.num(gs, "musicStartTime") < times[3] + 400) {
         Thread.sleep(20);
      }
      assertEquals(4, Phone.num(gs, "noteIndex"));
      assertEquals(2, Phone.num(gs, "comboCount"));
      assertTrue(flag(gs, "lineActive")); // the chart's rays at 6 s
      endSong();
      // Ending the first pass starts the second (playPhase 1), whose notes are arrows 12 to 23 of
      // the grid.
      assertEquals(1, Phone.num(gs, "playPhase"));
      byte[] second = (byte[]) Phone.get(gs, "noteTypes");
      assertEquals(marks[12], second[0]);
      assertEquals(marks[23], second[11]);
      // Little time has passed in the new pass, so at most its first note has been reached.
      assertTrue(Phone.num(gs, "noteIndex") <= 1);
      endSong();
      assertEquals(2, Phone.num(gs, "state"));
   }

   @Test
   public void thePayAndFameTalliesEndOnTheRewardPageWithTheNextConcertSetUp() throws Exception {
      GameApp app = newCareer();
      PlayerData pd = PlayerData.getInstance();
      // With creativity 240, the song pays 240 x 40 = 9600, and fame 400 sits just under the 500
      // that ends tier 0.
      pd.creativity = 240;
      pd.money = 75000;
      pd.fame = 400;
      GameState gs = toConcert(app);
      endConcert(gs);
      Phone.press(-5); // pays the rest at once
      assertTrue(Phone.until(gs, "state", 3, 10));
      // 240 x 40 for the song, no hits, no promotion, the dancers' 3000
      assertEquals(75000 + 9600 - 3000, pd.money);
      Phone.press(-5);
      // Leaving the reward page adds fame 240 x 15 / 10 = 360, which makes 760 and moves the
      // career to tier 1.
      assertTrue(Phone.waitFor(app.homeScene, 10));
      assertEquals(400 + 240 * 15 / 10, pd.fame);
      assertEquals(1, pd.tier); // over 5 % fame: the country tier
      assertEquals(GameData.startDays[1], pd.daysLeft);
      // The new tier's arrow grid has 40 slots (24 + 16 per tier), and creativity starts over at
      // 0.
      assertEquals(40, pd.arrows.length);
      assertEquals(0, pd.creativity);
      assertEquals(1, pd.concertIndex);
      // the gift for 80000 money on the reward page, then the next concert's notice
      assertTrue(Phone.until(app.homeScene, "state", 10, 10));
      // Money after the tally is 81600, past the 80000 gift, so gift 3 is granted and listed.
      assertEquals(GameData.startDays[1], header("musiceasy")[9]); // saved
      assertEquals(GameData.giftTable[3][0] + "|", app.homeScene.giftListString);
      assertTrue(pd.hasFlag(3));
      // Select closes the reward page and shows the next concert's notice (state 13); one more
      // select returns to the tab bar.
      Phone.press(-5);
      assertEquals(13, Phone.num(app.homeScene, "state"));
      Phone.press(-5);
      assertEquals(1, Phone.num(app.homeScene, "state"));
   }

   @Test
   public void aConcertThatLeavesNoMoneyEndsTheCareerOnTheTitle() throws Exception {
      GameApp app = newCareer();
      PlayerData pd = PlayerData.getInstance();
      pd.money = 1000; // less than the dancers' 3000
      GameState gs = toConcert(app);
      endConcert(gs);
      // The tally would leave 1000 - 3000; money ends at 0 instead, the career goes back to the
      // title, and the bankruptcy notice stays open.
      Phone.press(-5);
      assertTrue(Phone.until(gs, "state", 3, 10));
      Phone.press(-5);
      assertTrue(Phone.waitFor(app.titleScene, 10));
      assertEquals(0, pd.money);
      assertEquals("您破产了,请重新开始", DialogManager.getInstance().getText());
      assertTrue(DialogManager.getInstance().isVisible());
   }

   @Test
   public void theEighthConcertEndsInTheFinalShowAndTheModesTopFive() throws Exception {
      GameApp app = newCareer();
      PlayerData pd = PlayerData.getInstance();
      // Concert index 7 with a fresh tier-2 grid makes this the last concert, played as one pass
      // of all 56 arrows.
      pd.concertIndex = 7;
      pd.tier = 2;
      pd.fame = 6000;
      pd.arrows = SaveStore.createEmptyState();
      pd.creativity = 560;
      // five earlier careers; the top bit marks the newest
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      int[] earlier = {7000, Integer.MIN_VALUE | 6500, 5000, 3000, 1000};
      out.writeInt(earlier.length);
      for (int i = 0; i < earlier.length; i++) {
         out.writeInt(earlier[i]);
      }
      // Writes the five-entry easy list as a count followed by the ints, adding the first record
      // or replacing it.
      RecordStore rs = RecordStore.openRecordStore("keepEasy", true);
      if (rs.getNumRecords() == 0) {
         rs.addRecord(bytes.toByteArray(), 0, bytes.size());
      } else {
         rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
      }
      rs.closeRecordStore();
      GameState gs = toConcert(app);
      assertEquals(56, ((byte[]) Phone.get(gs, "noteTypes")).length); // one pass of all arrows
      endConcert(gs);
      Phone.press(-5);
      assertTrue(Phone.until(gs, "state", 3, 10));
      Phone.press(-5);
      assertTrue(Phone.until(app.concertScreen, "state", 1, 15));
      // Tier 2 gives 12 fame per 10 creativity: 6000 + 672 = 6672.
      int fame = 6000 + 560 * 12 / 10;
      assertEquals(fame, pd.fame);
      // Choice 3 is the final show.
      assertEquals(3, Phone.num(app.concertScreen, "choice"));
      String[] lines = (String[]) Phone.get(app.concertScreen, "lyrics");
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         text.append(lines[i]);
      }
      assertTrue(text.toString().indexOf(GameData.tierTitles[2]) > 0); // the 65 % fame band
      // The right soft key leaves the show for the title's top-five page, state 5.
      Phone.press(-7);
      assertTrue(Phone.until(app.titleScene, "state", 5, 10));
      int[] scores = (int[]) Phone.get(app.titleScene, "scores");
      // 6672 ranks second. The newest mark moves from 6500 to it, and 1000 drops off the list.
      int[] expected = {7000, Integer.MIN_VALUE | fame, 6500, 5000, 3000};
      assertEquals(expected.length, scores.length);
      for (int i = 0; i < expected.length; i++) {
         assertEquals(expected[i], scores[i]);
      }
   }

   @Test
   public void pausingInAConcertReturnsToTheRehearsalRoomWithANotice() throws Exception {
      GameApp app = newCareer();
      untilSong(toConcert(app));
      // as the host does when its window is minimised and restored
      MIDletAccess host = MIDletBridge.getMIDletAccess(app.getMidlet());
      host.pauseApp();
      Thread.sleep(300);
      // Pausing releases the sound player.
      assertNull(Phone.get(SoundPlayer.getInstance(), "player"));
      host.startApp();
      // Restarting puts the game back on the home tab bar with the interruption notice, and the
      // concert does not resume.
      assertTrue(Phone.until(app.homeScene, "state", 1, 8));
      assertTrue(DialogManager.getInstance().isVisible());
      assertEquals("游戏被中断!|返回排演室！", DialogManager.getInstance().getText());
   }
}
