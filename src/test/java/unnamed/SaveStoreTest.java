package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record the title menu rests on; the game is held hidden so that only these calls touch it. */
public class SaveStoreTest {

   @BeforeClass
   public static void hiddenGame() throws Exception {
      Phone.start().hideNotify();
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
}
