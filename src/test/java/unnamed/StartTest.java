package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

   @Test
   public void theOpeningShowLeavesForTheTitleMenuOnTheRightSoftKey() throws Exception {
      GameApp app = Phone.start();
      assertSame(app.concertScreen, Phone.screen());
      // the show draws on the Graphics each paint is handed, with the loop's own paints held
      assertTrue(Phone.until(app.concertScreen, "state", 1, 10));
      // While hidden, the loop paints nothing, so only this paint draws on the image. The sleep
      // lets a paint already under way end.
      Phone.set(app, "hidden", Boolean.TRUE);
      Thread.sleep(300);
      Image frame = Image.createImage(240, 320);
      app.concertScreen.paint(frame.getGraphics());
      Phone.set(app, "hidden", Boolean.FALSE);
      int[] pixel = new int[1];
      frame.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      // The top-left pixel is opaque black.
      assertEquals(0xFF000000, pixel[0]);
      Phone.toTitle();
      assertTrue(Phone.until(app.titleScene, "state", 2, 10));
      // up and down move over the eight items
      int first = Phone.num(app.titleScene, "menuIndex");
      // Down (-2) moves one item on.
      Phone.press(-2);
      assertEquals(first + 1, Phone.num(app.titleScene, "menuIndex"));
   }
}
