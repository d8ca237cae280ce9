package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LessonTest {

   /**
    * From a new career to 轻松慢摇 (mode 1): the teaching script, then both passes of the song with
    * key 5 on the cues (every fourth one let go), then home: the results, the arrows, the gift pages
    * and the list's last row.
    */
   @Test
   public void aLessonTeachesThenJudgesTheKeysAndPaysCreativityIntoArrows() throws Exception {
      GameApp app = Phone.toTitle();
      Phone.press(-5);
      Phone.press(-5);
      Phone.press(-6); // 清空存档吗？ yes
      MainGameScreen home = app.homeScene;
      Tutorial tutorial = (Tutorial) Phone.get(home, "tutorial");
      assertTrue(Phone.until(home, "state", 1, 10));
      PlayerData p = PlayerData.getInstance();
      p.money = 150000; // a career that has earned this much gets gifts 3 and 4 at the results
      // Bounded presses: each one closes a tutorial message until home reaches state 2.
      for (int i = 0; i < 6 && (tutorial.messageShown || Phone.num(home, "state") != 2); i++) {
         Phone.press(-5); // tutorial messages, then 创作室
      }
      assertEquals(0, Phone.num(home, "selectedIndex"));
      Phone.press(-5);
      GameScene lesson = app.gameScene;
      assertSame(lesson, Phone.screen());
      assertEquals(1, Phone.num(lesson, "mode"));
      // left at the teaching script's beats, then chosen again: it teaches them from the first
      for (int i = 0; i < 200 && Phone.num(lesson, "beatCount") < 14; i++) {
         // Only the first three steps are answered, so the script is left midway, at beat 14.
         if (Phone.num(lesson, "phase") == 2 && Phone.num(lesson, "stepIndex") < 3) {
            Phone.press(-5);
         }
         Thread.sleep(100);
      }
      // The right soft key leaves the lesson for home.
      Phone.press(-7);
      assertTrue(Phone.until(home, "state", 1, 10));
      for (int i = 0; i < 6 && Phone.screen() != lesson; i++) {
         Phone.press(-5); // 创作室, then its first row
      }
      assertSame(lesson, Phone.screen());

      StringBuffer steps = new StringBuffer();
      int pressed = 0, cues = 0, lastStep = -1;
      boolean good = false, bad = false, taught = false;
      // Four minutes bound the whole lesson in case a cue never comes.
      long end = System.currentTimeMillis() + 240000;
      while (Phone.screen() == lesson && System.currentTimeMillis() < end) {
         int phase = Phone.num(lesson, "phase");
         if (phase == 2) {
            taught = true;
            int step = Phone.num(lesson, "stepIndex");
            int type = ((int[][]) Phone.get(lesson, "script"))[step][0];
            if (step != lastStep && type != 1) {
               steps.append(step).append(' ');
               lastStep = step;
               assertTrue(type != 5 || Phone.num(lesson, "beatCount") < 14);
            }
            if (type == 0 || type == 5) {
               Phone.press(-5); // a message: select shows the rest, then moves on
               continue;
            }
         }
         good |= ((Boolean) Phone.get(lesson, "goodShowing")).booleanValue();
         bad |= ((Boolean) Phone.get(lesson, "badShowing")).booleanValue();
         int start = Phone.num(lesson, "startTime");
         int[][] cue = p.getKeyframes();
         int next = p.sequenceIndex;
         // the move the assistants show now is due on the player by this cue's time
         if (phase > 0 && start != 0 && cue != null && next < cue.length && p.keyActions[5] == cue[next][1] - 1) {
            int at = (int) System.currentTimeMillis() - start;
            // Presses come 150 to 280 ms before the cue. LessonRulesTest shows that this hits on
            // easy: 300 ms early hits, 500 ms early misses.
            if (at >= cue[next][0] - 280 && at < cue[next][0] - 150) {
               cues++;
               // While the script teaches, every cue is pressed. In the song every fourth cue is
               // let go, which brings the bad mark.
               if (phase == 2 || cues % 4 != 0) {
                  app.keyPressed(53);
                  pressed++;
               }
               // Waits past the window so that one cue is not pressed twice.
               Thread.sleep(300);
            }
         }
         Thread.sleep(20);
      }
      assertSame(home, Phone.screen());
      assertTrue(taught);
      assertEquals("0 1 2 3 5 6 8 ", steps.toString()); // hit on the first try: praise, then start
      assertEquals(1, SaveStore.loadTeachFlag() & 1);
      assertTrue(good && bad);
      int hits = pressed - 1; // the script's try counts nothing
      assertTrue(hits > 10);
      // Five per hit in mode 1. This holds only while hits stay under 49, since tier 0 caps
      // creativity at 240.
      assertEquals(hits * 5, p.creativity);
      assertEquals(150000 - 500, p.money);
      // Mode 1's first activity costs 500 and 3 days.
      assertEquals(GameData.startDays[0] - 3, p.daysLeft);
      // 150000 passes the 80000 and 150000 thresholds but not 250000.
      assertTrue(p.hasFlag(3) && p.hasFlag(4) && !p.hasFlag(5));

      // the creativity is counted into arrows, then each new gift has its page
      assertTrue(Phone.until(home, "state", 6, 10));
      for (int i = 0; i < 20 && home.creditPoints > 0; i++) {
         Phone.press(-5); // the arrows' tutorial message
      }
      assertEquals(0, home.creditPoints);
      assertEquals(p.creativity / 10, Phone.arrowsShown());
      Phone.press(-7);
      assertEquals(10, Phone.num(home, "state"));
      assertEquals(2, ((int[]) Phone.get(home, "giftIds")).length);
      for (int i = 0; i < 6 && Phone.num(home, "state") != 1; i++) {
         Phone.press(-5);
      }
      assertEquals(1, Phone.num(home, "state"));
      Phone.press(-5);
      // Six downs from the first row reach the seventh.
      for (int i = 0; i < 6; i++) {
         Phone.press(-2);
      }
      Phone.press(-5); // the list's seventh row: the arrows earned
      assertEquals(4, Phone.num(home, "state"));
      assertEquals(p.creativity / 10, Phone.arrowsShown());
   }
}
