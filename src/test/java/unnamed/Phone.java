package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts screen.DanceMidlet in MicroEmulator's headless host, as the phone does, and drives it by keys. */
final class Phone {

   /**
    * One MIDlet per JVM: every test class drives this one instance, and TitleMenuTest may replace
    * it.
    */
   static GameApp app;

   static synchronized GameApp start() throws Exception {
      if (app == null) {
         // The system class loader makes the game's classes the same ones these tests reach, so
         // their singletons are shared.
         Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "screen.DanceMidlet"});
         // Polls for up to ten seconds until the canvas is current.
         for (int i = 0; i < 100 && app == null; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && Display.getDisplay(m).getCurrent() instanceof GameApp) {
               app = (GameApp) Display.getDisplay(m).getCurrent();
            }
            Thread.sleep(100);
         }
      }
      return app;
   }

   /** Starts the MIDlet, skips the opening show with the right soft key and waits for the title menu. */
   static GameApp toTitle() throws Exception {
      start();
      until(app.concertScreen, "state", 1, 10);
      press(-7);
      for (int i = 0; i < 100 && !(screen() == app.titleScene && num(app.titleScene, "state") == 2); i++) {
         Thread.sleep(100);
      }
      return app;
   }

   /** Latches a key as keyPressed does and waits three ticks of the game loop. */
   static void press(int key) throws Exception {
      app.keyPressed(key);
      Thread.sleep(300);
   }

   /** Waits up to the given seconds for the screen and its state field to match. */
   static boolean until(Object screen, String field, int value, int seconds) throws Exception {
      for (int i = 0; i < seconds * 10; i++) {
         // The screen is matched first, because another screen's class may not declare the field.
         if (screen() == screen && num(screen, field) == value) {
            return true;
         }
         Thread.sleep(100);
      }
      return false;
   }

   /**
    * The field must be an int; any other type fails the cast.
    */
   static int num(Object o, String name) throws Exception {
      return ((Integer) get(o, name)).intValue();
   }

   static void set(Object o, String name, Object value) throws Exception {
      // Only fields declared on the object's own class are found, not inherited ones.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
   }

   /** The arrows of the career's grid that are shown (bit 7 clear). */
   static int arrowsShown() {
      int n = 0;
      byte[] marks = PlayerData.getInstance().arrows;
      for (int i = 0; i < marks.length; i++) {
         // A byte with bit 7 set is negative, so >= 0 tests that bit.
         if (marks[i] >= 0) {
            n++;
         }
      }
      return n;
   }

   static Object screen() throws Exception {
      return get(app, "currentScreen");
   }

   static Object get(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /** Waits up to the given seconds for the screen to become current. */
   static boolean waitFor(Object screen, int seconds) throws Exception {
      for (int i = 0; i < seconds * 10; i++) {
         if (screen() == screen) {
            return true;
         }
         Thread.sleep(100);
      }
      return false;
   }
}
