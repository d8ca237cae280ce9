package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save records the title menu rests on; the game is held hidden so that only these calls touch them. */
public class SaveStoreTest {

   static GameApp app;

   @BeforeClass
   public static void hiddenGame() throws Exception {
      app = Phone.start();
      app.hideNotify();
      Thread.sleep(300);
   }

   @Test
   public void theSaveHeaderIsReadBackInTheOrderItIsWritten() throws Exception {
      PlayerData p = PlayerData.getInstance();
      p.level = 0;
      SaveStore.getInstance().syncState();
      int[] v = {2, 3456, 70, 12345, 0x1F8, 1, 2, 3, 2, 17, 5, 0x2A};
      set(p, v);
      byte[] marks = SaveStore.createEmptyState();
      p.dirtyMarks = marks;
      SaveStore.getInstance().saveState();
      set(p, new int[12]);
      p.dirtyMarks = null;
      SaveStore.getInstance().syncState();
      assertArrayEquals(v, new int[] {p.score, p.experience, p.timeLimit, p.energy, p.flags, p.frameCount,
         p.pendingDelay, p.lastAction, p.maxLevel, p.lives, p.speed, p.occupied});
      assertArrayEquals(marks, p.dirtyMarks);
   }

   static void set(PlayerData p, int[] v) {
      p.score = v[0];
      p.experience = v[1];
      p.timeLimit = v[2];
      p.energy = v[3];
      p.flags = v[4];
      p.frameCount = v[5];
      p.pendingDelay = v[6];
      p.lastAction = v[7];
      p.maxLevel = v[8];
      p.lives = v[9];
      p.speed = v[10];
      p.occupied = v[11];
   }

   @Test
   public void theScoreListKeepsTheBestFiveInOrderAndMarksOnlyTheNewest() throws Exception {
      PlayerData p = PlayerData.getInstance();
      p.level = 1;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      int[] old = {7000, Integer.MIN_VALUE | 9000, 5500, 8000, 6000};
      out.writeInt(old.length);
      for (int i = 0; i < old.length; i++) {
         out.writeInt(old[i]);
      }
      RecordStore rs = RecordStore.openRecordStore("keepHard", true);
      rs.addRecord(b.toByteArray(), 0, b.size());
      // the eighth concert's end writes the fame reached into the mode's list
      finishLastConcert(8500);
      assertArrayEquals(new int[] {9000, Integer.MIN_VALUE | 8500, 8000, 7000, 6000}, SaveStore.getInstance().loadKeepScoresAt(1));
      finishLastConcert(100);
      assertArrayEquals(new int[] {9000, 8500, 8000, 7000, 6000}, SaveStore.getInstance().loadKeepScores());
      assertNull(SaveStore.getInstance().loadKeepScoresAt(0));
   }

   static void finishLastConcert(int fame) throws Exception {
      PlayerData p = PlayerData.getInstance();
      p.experience = fame;
      p.energy = 1000;
      p.speed = 7;
      Field state = GameState.class.getDeclaredField("state");
      state.setAccessible(true);
      state.setInt(app.resultScene, 6);
      app.resultScene.show();
   }
}
