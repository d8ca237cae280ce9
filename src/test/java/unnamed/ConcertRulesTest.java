package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The concert's rules, run on the game's own GameState while the game loop is held (canvas hidden). */
public class ConcertRulesTest {

   static GameApp app;
   static GameState gs;
   static PlayerData pd;

   @BeforeClass
   public static void holdTheLoop() throws Exception {
      // hideNotify holds the game loop, and the pause gives it time to stop, so only the tests
      // change gs.
      app = Phone.toTitle();
      app.hideNotify();
      Thread.sleep(300);
      gs = app.concertScene;
      pd = PlayerData.getInstance();
   }

   /**
    * A null argument picks the method with no parameters; otherwise the one taking an int, which
    * invoke unboxes from the Integer.
    */
   static Object call(String method, Object arg) throws Exception {
      Method m = arg == null ? GameState.class.getDeclaredMethod(method) : GameState.class.getDeclaredMethod(method, int.class);
      m.setAccessible(true);
      return arg == null ? m.invoke(gs) : m.invoke(gs, arg);
   }

   static void set(String field, Object value) throws Exception {
      Phone.set(gs, field, value);
   }

   static int num(String field) throws Exception {
      return Phone.num(gs, field);
   }

   /** The note times of the given song (speed) and tier, for a fresh arrow grid. */
   static int[] notes(int speed, int tier) throws Exception {
      // Sets what initNoteTimes is tested against: the concert index, the tier and a fresh arrow
      // grid.
      pd.concertIndex = speed;
      pd.tier = tier;
      pd.arrows = SaveStore.createEmptyState();
      call("initNoteTimes", null);
      return (int[]) Phone.get(gs, "noteTimes");
   }

   @Test
   public void noteTimesFollowTheSpeedAndTierAndCloseBeforeTheSongEnds() throws Exception {
      for (int speed = 0; speed < 8; speed++) {
         BufferedInputStream song = new BufferedInputStream(getClass().getResourceAsStream("/song/star/" + speed + ".mid"));
         long songMs = MidiSystem.getSequence(song).getMicrosecondLength() / 1000;
         for (int tier = 0; tier < 3; tier++) {
            int[] times = notes(speed, tier);
            // Songs 4 and 7 play every arrow in one pass; the others play the first half of the
            // grid, then the second half in a second pass.
            boolean onePass = speed == 4 || speed == 7;
            assertEquals(pd.arrows.length / (onePass ? 1 : 2), times.length);
            assertEquals(pd.arrows[0], ((byte[]) Phone.get(gs, "noteTypes"))[0]);
            if (!onePass) { // the second pass plays the other half
               byte[] second = (byte[]) Phone.get(gs, "secondPassTypes");
               assertEquals(pd.arrows[times.length], second[0]);
               assertEquals(pd.arrows[pd.arrows.length - 1], second[second.length - 1]);
            }
            for (int i = 1; i < times.length; i++) {
               assertTrue(times[i] > times[i - 1]);
            }
            // the last note's window closes within the song
            assertTrue("speed " + speed + " tier " + tier, times[times.length - 1] + 200 <= songMs);
         }
      }
      // speed 0, the city: rows of 3 notes, 7 s apart, from 1 s
      int[] t = notes(0, 0);
      // Within a row the notes are 2.3 s apart (1000, 3300, 5600); the next row starts 7 s after
      // the first, at 8000.
      assertArrayEquals(new int[] {1000, 3300, 5600, 8000}, new int[] {t[0], t[1], t[2], t[3]});
      // speed 2 starts 1.5 s later; the country has rows of 5
      t = notes(2, 1);
      // 1500 and 2900 are 1.4 s apart; t[5] opens the second row of five at 1500 + 7000 = 8500.
      assertArrayEquals(new int[] {1500, 2900, 8500}, new int[] {t[0], t[1], t[5]});
      // speed 7, one pass, the world: rows of 7, 11 s apart, from 6 s
      t = notes(7, 2);
      // t[7] opens the second row of seven at 6000 + 11000 = 17000.
      assertArrayEquals(new int[] {6000, 7500, 17000}, new int[] {t[0], t[1], t[7]});
   }

   /** Presses the key at the given ms into the song and judges as the concert's paint does. */
   static void judge(int key, int at) throws Exception {
      set("musicStartTime", new Integer((int) System.currentTimeMillis() - at));
      // With musicStartTime set back by at ms, the song clock reads at when checkNoteHit runs.
      GameApp.currentKey = key;
      call("checkNoteHit", null);
   }

   @Test
   public void aKeyHitsANoteOnlyWithinItsWindowAndWithItsArrow() throws Exception {
      pd.tier = 0;
      set("noteTimes", new int[] {1000, 2000, 3000, 4000});
      set("noteTypes", new byte[] {0, 1, (byte) (0x80 | 2), 3}); // up, down, a hidden arrow, right
      set("noteIndex", new Integer(0));
      set("comboCount", new Integer(0));
      judge(-1, 850); // 150 ms early: not judged, and the key is dropped
      assertEquals(0, num("noteIndex"));
      assertEquals(0, GameApp.currentKey);
      // At 950, 50 ms early, the up arrow hits: the index and the combo both advance.
      judge(-1, 950);
      assertEquals(1, num("noteIndex"));
      assertEquals(1, num("comboCount"));
      judge(56, 2250); // 250 ms late
      // At 250 ms late this call neither hits the note nor passes it.
      assertEquals(1, num("noteIndex"));
      judge(56, 2150); // the 8 key is down
      assertEquals(2, num("noteIndex"));
      assertEquals(2, num("comboCount"));
      judge(-3, 3000); // a hidden arrow takes no key
      assertEquals(3, num("noteIndex"));
      // The hidden arrow counts as a miss and shows the miss effect.
      assertTrue(((Boolean) Phone.get(gs, "missEffectActive")).booleanValue());
      judge(-3, 4000); // left for right
      assertEquals(4, num("noteIndex"));
      // A wrong key still moves on to the next note but adds nothing to the combo.
      assertEquals(2, num("comboCount"));
   }

   static void concert(int tier, int creativity, int hits, int promotion, int finance, int camera) throws Exception {
      pd.tier = tier;
      pd.creativity = creativity;
      pd.skillPromo = promotion;
      pd.skillFinance = finance;
      pd.skillCamera = camera;
      set("comboCount", new Integer(hits));
      // State 2 is the pay tally, worked from the fields set above.
      call("setState", new Integer(2));
   }

   @Test
   public void payAndFameFollowTheTierAndTheCourses() throws Exception {
      // the country, 10 hits; promotion 2: pay +3000; finance 3: the dancers cost 70 %; camera 1: fame +0.5 %
      concert(1, 400, 10, 2, 3, 1);
      // At the country tier the song pays 60 per creativity point and 150 per hit.
      assertEquals(400 * 60, num("timeScore"));
      assertEquals(10 * 150, num("comboScore"));
      assertEquals(3000, num("bonusScore"));
      // The dancers cost 6000 at this tier; finance 3 leaves 70 %, 4200.
      assertEquals(6000 * 7 / 10, num("penaltyScore"));
      assertEquals(24000 + 1500 + 3000 - 4200, num("totalScore"));
      // Fame is kept in hundredths of a percent: 720 from creativity (18 per 10), 10 per hit, 50
      // for camera 1.
      assertEquals(400 * 18 / 10 + 10 * 10 + 50, num("fameTotal"));
   }

   @Test
   public void giftsAreGrantedOnceWhenAConcertReachesThem() throws Exception {
      // Cleared so every gift reached is granted again and listed in giftListString, each name
      // followed by |.
      pd.flags = 0;
      pd.money = 0;
      pd.fame = 0;
      // pay 23000 + 2000 - 3000 = 22000, fame 8.62 + 1.60 %, hits paying exactly 2000
      concert(0, 575, 20, 0, 0, 0);
      assertEquals("新人奖|升降舞台|舞台烟火|", app.homeScene.giftListString);
      // Each granted gift sets its own bit in flags.
      assertEquals(1 << 10 | 1 << 12 | 1 << 15, pd.flags);
      // pay 50400 + 11200 + 6000 - 8400 = 59200, fame 6.72 + 4.48 + 2 % = 13.2 %
      pd.money = 100000;
      pd.fame = 7000;
      // Money and fame are raised first so this concert reaches more gifts; 10, 12 and 15 are
      // already owned.
      concert(2, 560, 56, 3, 3, 3);
      // Only the gifts this concert grants are listed.
      assertEquals("明星海报|舞王奖杯|水晶吊灯|真皮沙发|激光灯|金唱片|", app.homeScene.giftListString);
      // The bits from the first concert stay set.
      assertEquals(1 << 3 | 1 << 4 | 1 << 6 | 1 << 7 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 12 | 1 << 15, pd.flags);
   }

   /** The end of a concert (state 6) with money left, the concert being the current screen. */
   static void leave() throws Exception {
      Phone.set(app, "currentScreen", gs);
      // Money is left, so leaving does not end the career.
      pd.money = 1000;
      set("state", new Integer(6));
      gs.show();
   }

   @Test
   public void theTierFollowsTheFameAndTheNextConcertStartsAfresh() throws Exception {
      // Fame up to 500 keeps tier 0, 501 to 2000 gives tier 1, above 2000 tier 2.
      int[] fame = {500, 501, 2000, 2001};
      int[] tier = {0, 1, 1, 2};
      for (int i = 0; i < fame.length; i++) {
         pd.concertIndex = 0;
         pd.fame = fame[i];
         pd.creativity = 300;
         // Set above zero so the reset to 0 on leaving can be seen.
         pd.occupied = 5;
         leave();
         assertEquals(tier[i], pd.tier);
         assertEquals(GameData.startDays[tier[i]], pd.daysLeft);
         // A fresh grid holds 24 arrows at tier 0, 40 at tier 1 and 56 at tier 2.
         assertEquals(24 + 16 * tier[i], pd.arrows.length);
         assertEquals(0, pd.creativity);
         assertEquals(0, pd.occupied);
         // Set to 0 above, so 1 shows that leaving counted the concert.
         assertEquals(1, pd.concertIndex);
      }
   }

   static int[] topFive(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      // Record layout: the entry count, then one int per entry.
      int[] scores = new int[in.readInt()];
      for (int i = 0; i < scores.length; i++) {
         scores[i] = in.readInt();
      }
      return scores;
   }

   @Test
   public void theLastConcertsFameJoinsTheModesTopFive() throws Exception {
      int m = Integer.MIN_VALUE; // marks the newest
      pd.difficulty = 1;
      int[] fame = {4000, 9000, 3000, 5000, 6000, 2000, 7000};
      for (int i = 0; i < fame.length; i++) {
         // Index 7, the eighth concert, ends the career with the final show and a top-five entry.
         pd.concertIndex = 7;
         pd.fame = fame[i];
         leave();
         assertSame(app.concertScreen, Phone.screen()); // the final show
         if (i == 0) {
            assertArrayEquals(new int[] {m | 4000}, topFive("keepHard"));
         }
      }
      // 2000 is not among the best five; 7000 is the newest
      assertArrayEquals(new int[] {9000, m | 7000, 6000, 5000, 4000}, topFive("keepHard"));
      pd.concertIndex = 7;
      pd.fame = 1000;
      leave();
      // 1000 does not enter the list, and the newest mark is cleared from 7000.
      assertArrayEquals(new int[] {9000, 7000, 6000, 5000, 4000}, topFive("keepHard"));
      // pd.difficulty chooses which mode's list is read.
      pd.difficulty = 0;
      assertNull(SaveStore.getInstance().loadKeepScores()); // the easy mode's list is apart
   }
}
