package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the home screen's pages rest on, called directly. */
public class HomeRulesTest {

   @Test
   public void eachActivityCanBePlayedTwiceBetweenConcertsOnItsOwnTwoSlots() throws Exception {
      PlayerData pd = PlayerData.getInstance();
      // occupied holds one bit per play, so 0 frees every slot.
      pd.occupied = 0;
      // 轻松慢摇 (activity 0) has one song: both plays use slot 0 and fill bits 0 then 1
      assertEquals(0, pd.findFreeSlot(0));
      pd.occupySlot(pd.findFreeSlot(0));
      assertFalse(pd.isSlotFree(0));
      assertTrue(pd.isSlotOpen(0));
      pd.occupySlot(pd.findFreeSlot(0));
      assertFalse(pd.isSlotOpen(0));
      // Two plays of activity 0 set bits 0 and 1, giving 3.
      assertEquals(3, pd.occupied);
      // 机械舞 (activity 2) has two songs, slots 4 and 5: the second play takes the other one
      int first = pd.findFreeSlot(4);
      assertTrue(first == 4 || first == 5);
      pd.occupySlot(first);
      assertTrue(pd.isSlotOpen(2));
      // The second play gets the other slot: 9 - 4 = 5, or 9 - 5 = 4.
      assertEquals(9 - first, pd.findFreeSlot(4));
      pd.occupySlot(pd.findFreeSlot(4));
      assertFalse(pd.isSlotOpen(2));
      // the neighbours are untouched
      assertTrue(pd.isSlotFree(1));
      assertTrue(pd.isSlotFree(3));
      assertEquals(6, pd.findFreeSlot(6));
   }

   @Test
   public void aTextLongerThanItsBoxScrollsALineAtATimeWithinItsEnds() throws Exception {
      Phone.start();
      ScrollingMenu menu = ScrollingMenu.getInstance();
      String[] lines = new String[14];
      java.util.Arrays.fill(lines, "x");
      // With fourteen lines and these bounds, topIndex stays within 0 to 4.
      menu.setup(20, 80, 200, 100, lines, 10, 120, 17);
      menu.scroll(-1);
      assertEquals(0, Phone.num(menu, "topIndex"));
      for (int i = 0; i < 6; i++) {
         menu.scroll(-2);
      }
      // Six steps down stop at 4.
      assertEquals(4, Phone.num(menu, "topIndex"));
      menu.scroll(-1);
      assertEquals(3, Phone.num(menu, "topIndex"));
   }
}
