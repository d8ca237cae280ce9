/*
 * Drives each title-menu item by key presses in the one running MIDlet and checks titleScene's
 * state field, PlayerData and the record stores. The helpers record, put and ints read and write
 * record 1 of a named store directly, so a test can plant a save before the game reads it. All
 * tests share the MIDlet and the PlayerData and SoundPlayer singletons, so name order matters.
 * menu4 replaces Phone.app, which the next @Before detects and handles by calling toTitle again.
 * menu7 ends the MIDlet, so it must run last.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import screen.DanceMidlet;

/** Each item of the title menu, tried by keys in the running MIDlet, in menu order (exit ends the MIDlet, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

   static GameApp app;

   @Before
   public void atTheTitleMenu() throws Exception {
      // Phone.app differs after menu4 builds a new GameApp, and concertScreen is current on a
      // first start; both cases go through toTitle.
      if (app == null || app != Phone.app || Phone.screen() == app.concertScreen) {
         app = Phone.toTitle();
      } else if (Phone.screen() == app.homeScene) {
         // back from the home screen as a player goes: close the tutorial, then 是否返回主菜单? and yes
         Phone.until(app.homeScene, "state", 1, 10);
         Object tutorial = Phone.get(app.homeScene, "tutorial");
         // The loop stops after ten presses, so a message that never closes fails at the assert
         // below instead of hanging.
         for (int i = 0; i < 10 && ((Boolean) Phone.get(tutorial, "messageShown")).booleanValue(); i++) {
            Phone.press(-5);
         }
         Phone.press(-7);
         Phone.press(-6);
      }
      // State 2 is the menu state that toTitle waits for; every test begins there.
      assertTrue(Phone.until(app.titleScene, "state", 2, 10));
   }

   static int state() throws Exception {
      return Phone.num(app.titleScene, "state");
   }

   /** Moves the cursor down to the item and selects it. */
   static void open(int item) throws Exception {
      // Down moves menuIndex by one, as StartTest checks. The bound of eight keeps the loop finite
      // even if the index never matches.
      for (int i = 0; i < 8 && Phone.num(app.titleScene, "menuIndex") != item; i++) {
         Phone.press(-2);
      }
      Phone.press(-5);
   }

   static byte[] record(String store) throws Exception {
      // Passing true creates a missing store, so an absent store returns null instead of throwing.
      // Record 1 is the first record added to a store.
      RecordStore rs = RecordStore.openRecordStore(store, true);
      return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
   }

   static void put(String store, byte[] data) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      // An empty store gets the data as a new record (id 1); otherwise record 1 is overwritten.
      if (rs.getNumRecords() == 0) {
         rs.addRecord(data, 0, data.length);
      } else {
         rs.setRecord(1, data, 0, data.length);
      }
   }

   static byte[] ints(int[] v) throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      for (int i = 0; i < v.length; i++) {
         // DataOutputStream writes each int as four big-endian bytes in array order, so three ints
         // give twelve bytes.
         out.writeInt(v[i]);
      }
      return b.toByteArray();
   }

   /** An easy-mode save, then the continue page's mode picker left on easy while the hard career is in play. */
   static byte[] easySaveWhileHardIsInPlay() throws Exception {
      // This is a twelve-int header, the same count SaveStoreTest round-trips.
      put("musiceasy", ints(new int[] {0, 300, 10, 7777, 0, 0, 0, 0, 0, 12, 1, 0}));
      open(1);
      // Up moves the continue page's picker to easy, and that choice alone sets difficulty to 0;
      // the right soft key then leaves the page.
      Phone.press(-1);
      Phone.press(-7);
      assertEquals(0, PlayerData.getInstance().difficulty);
      return record("musiceasy");
   }

   @Test
   public void menu0NewGameAsksFirstThenResetsTheChosenModeToANewCareerAtHome() throws Exception {
      PlayerData p = PlayerData.getInstance();
      // A nonzero first byte in each store lets the asserts below show that the new game zeroed
      // them.
      put("teach", new byte[] {1, 0, 0, 0});
      put("home", new byte[] {5, 0, 0, 0});
      open(0);
      assertEquals(3, state());
      // On the mode page (state 3), down selects mode 1.
      Phone.press(-2);
      assertEquals(1, p.difficulty);
      Phone.press(-5);
      assertTrue(DialogManager.getInstance().isVisible());
      assertEquals("\u6e05\u7a7a\u5b58\u6863\u5417\uff1f", DialogManager.getInstance().getText());
      // The right soft key closes the dialog but keeps the mode page open.
      Phone.press(-7);
      assertFalse(DialogManager.getInstance().isVisible());
      assertEquals(3, state());
      Phone.press(-5);
      Phone.press(-1); // an arrow under the dialog leaves the picked mode
      assertEquals(1, p.difficulty);
      Phone.press(-6);
      assertTrue(Phone.waitFor(app.homeScene, 5));
      assertEquals(5000, p.money);
      assertEquals(GameData.startDays[0], p.daysLeft);
      assertArrayEquals(new byte[4], record("teach"));
      assertArrayEquals(new byte[4], record("home"));
      // the header the new game wrote is read back by the loader in the same order
      p.money = 1;
      p.daysLeft = 1;
      SaveStore.getInstance().syncState();
      assertEquals(5000, p.money);
      assertEquals(GameData.startDays[0], p.daysLeft);
   }

   @Test
   public void menu1ContinueOpensHomeWithTheModesSaveOrSaysThereIsNone() throws Exception {
      PlayerData p = PlayerData.getInstance();
      p.difficulty = 1;
      SaveStore.getInstance().syncState();
      p.money = 12345;
      p.fame = 678;
      p.daysLeft = 9;
      p.creativity = 40;
      p.skillCamera = 1;
      p.skillPromo = 2;
      p.skillFinance = 3;
      p.skillManage = 1;
      SaveStore.getInstance().saveState();
      // Zeroing the fields makes the assert below pass only if continue loads mode 1's record.
      p.money = p.fame = p.daysLeft = p.creativity = p.skillCamera = p.skillPromo = p.skillFinance = p.skillManage = 0;
      open(1);
      assertEquals(4, state());
      // Up picks the other mode. It has no save here, so select shows the dialog, and a second
      // select closes it without leaving state 4.
      Phone.press(-1);
      Phone.press(-5);
      assertTrue(DialogManager.getInstance().isVisible());
      assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u5b58\u6863", DialogManager.getInstance().getText());
      Phone.press(-5);
      assertFalse(DialogManager.getInstance().isVisible());
      assertEquals(4, state());
      Phone.press(-2);
      Phone.press(-5);
      assertTrue(Phone.waitFor(app.homeScene, 5));
      assertArrayEquals(new int[] {12345, 678, 9, 40, 1, 2, 3, 1}, new int[] {p.money, p.fame, p.daysLeft,
         p.creativity, p.skillCamera, p.skillPromo, p.skillFinance, p.skillManage});
   }

   @Test
   public void menu2ScoresShowEachModesListAndSwitchWithLeftAndRight() throws Exception {
      // The assert shows that the two ints after the leading 2 become the scores list, with the
      // sign-bit one unchanged.
      put("keepEasy", ints(new int[] {2, 9000, Integer.MIN_VALUE | 5000}));
      open(2);
      assertEquals(5, state());
      assertArrayEquals(new int[] {9000, Integer.MIN_VALUE | 5000}, (int[]) Phone.get(app.titleScene, "scores"));
      // Right switches the page to state 6, where scores is null. Left switches back to 5, and the
      // right soft key returns to the menu.
      Phone.press(-4);
      assertEquals(6, state());
      assertNull(Phone.get(app.titleScene, "scores"));
      Phone.press(-3);
      assertEquals(5, state());
      Phone.press(-7);
      assertEquals(2, state());
   }

   @Test
   public void menu3WebsiteHandsTheAddressToTheHostAndTheGameGoesOn() throws Exception {
      final List<String> said = new ArrayList<String>();
      // The listener collects each message the host shows, so the test can count them.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            said.add(text);
         }
      });
      // The easy save is planted first, so the assert below shows that this item leaves that
      // record as it was.
      byte[] easy = easySaveWhileHardIsInPlay();
      open(3);
      Thread.sleep(300);
      assertEquals(1, said.size());
      assertTrue(said.get(0), said.get(0).endsWith("http://wap.portal.example"));
      assertArrayEquals(easy, record("musiceasy"));
      assertEquals(2, state());
      // Down still moves from item 3 to 4, so the menu keeps taking keys after the message.
      Phone.press(-2);
      assertEquals(4, Phone.num(app.titleScene, "menuIndex"));
   }

   @Test
   public void menu4VolumeChangesBothLevelsAndTheSavedOnesAreReadAtStart() throws Exception {
      SoundPlayer s = SoundPlayer.getInstance();
      s.midiVolume = 2;
      s.wavVolume = 2;
      open(4);
      assertEquals(7, state());
      // From 2, three rights stop the first level at 4, and after down, three lefts stop the
      // second at 0.
      for (int i = 0; i < 3; i++) {
         Phone.press(-4);
      }
      Phone.press(-2);
      for (int i = 0; i < 3; i++) {
         Phone.press(-3);
      }
      assertEquals(4, s.midiVolume);
      assertEquals(0, s.wavVolume);
      Phone.press(-7);
      assertEquals(2, state());
      // a restart as DanceMidlet makes it: a new canvas, then GameController; volumes start at 0
      s.midiVolume = 0;
      s.wavVolume = 0;
      DanceMidlet m = (DanceMidlet) MIDletBridge.getCurrentMIDlet();
      // The replaced Phone.app makes the next @Before go through toTitle.
      Phone.app = new GameApp(m);
      new GameController(m, Phone.app);
      assertEquals(4, s.midiVolume);
      assertEquals(0, s.wavVolume);
   }

   @Test
   public void menu5HelpScrollsUpAndTheRightSoftKeyLeaves() throws Exception {
      open(5);
      assertEquals(8, state());
      Thread.sleep(500);
      // Half a second after opening, scrollY must already be above -160.
      assertTrue(Phone.num(app.titleScene, "scrollY") > -160);
      Phone.press(-7);
      assertEquals(2, state());
   }

   @Test
   public void menu6AboutScrollsUpAndReturnsToTheMenuAtItsEnd() throws Exception {
      open(6);
      assertEquals(9, state());
      // The about page returns by itself, so the test allows up to sixty seconds.
      assertTrue(Phone.until(app.titleScene, "state", 2, 60));
   }

   @Test
   public void menu7ExitAsksThenTheInfoPageEndsTheMidlet() throws Exception {
      byte[] easy = easySaveWhileHardIsInPlay();
      ExitDialog d = ExitDialog.getInstance(app.titleScene);
      open(7);
      assertTrue(d.isVisible());
      // The right soft key cancels the question and returns to the menu.
      Phone.press(-7);
      assertFalse(d.isVisible());
      assertEquals(2, state());
      Phone.press(-5);
      // Select then the left soft key confirms, giving the dialog's state 2 page, while the easy
      // record is still untouched.
      Phone.press(-6);
      assertTrue(d.isVisible());
      assertEquals(2, Phone.num(d, "state"));
      assertArrayEquals(easy, record("musiceasy"));
      Phone.press(-6);
      Thread loop = (Thread) Phone.get(app, "gameThread");
      // A second confirm ends the MIDlet; joining the loop thread for up to five seconds shows
      // that it stopped.
      loop.join(5000);
      assertFalse(loop.isAlive());
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DanceMidlet);
   }
}
