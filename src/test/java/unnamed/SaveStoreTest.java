/*
 * Writes all twelve header fields of PlayerData and its arrow grid through saveState, zeroes them,
 * then reads them back through syncState and compares. The class setup hides the running game
 * first, so its loop does not change PlayerData between these calls.
 */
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
      p.difficulty = 0;
      SaveStore.getInstance().syncState();
      // Each value differs from its neighbours, so two adjacent fields read back in swapped order
      // would fail the assert.
      int[] v = {2, 3456, 70, 12345, 0x1F8, 1, 2, 3, 2, 17, 5, 0x2A};
      set(p, v);
      byte[] marks = SaveStore.createEmptyState();
      p.arrows = marks;
      SaveStore.getInstance().saveState();
      set(p, new int[12]);
      p.arrows = null;
      SaveStore.getInstance().syncState();
      assertArrayEquals(v, new int[] {p.tier, p.fame, p.creativity, p.money, p.flags, p.skillCamera,
         p.skillPromo, p.skillFinance, p.skillManage, p.daysLeft, p.concertIndex, p.occupied});
      assertArrayEquals(marks, p.arrows);
   }

   /**
    * Assigns the fields in the same order that the assert reads them back.
    */
   static void set(PlayerData p, int[] v) {
      p.tier = v[0];
      p.fame = v[1];
      p.creativity = v[2];
      p.money = v[3];
      p.flags = v[4];
      p.skillCamera = v[5];
      p.skillPromo = v[6];
      p.skillFinance = v[7];
      p.skillManage = v[8];
      p.daysLeft = v[9];
      p.concertIndex = v[10];
      p.occupied = v[11];
   }
}
