package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

   @Test
   public void theOpeningShowLeavesForTheTitleMenuOnTheRightSoftKey() throws Exception {
      GameApp app = Phone.start();
      assertSame(app.concertScreen, Phone.screen());
      Phone.toTitle();
      assertTrue(Phone.until(app.titleScene, "state", 2, 10));
      // up and down move over the eight items
      int first = Phone.num(app.titleScene, "menuIndex");
      Phone.press(-2);
      assertEquals(first + 1, Phone.num(app.titleScene, "menuIndex"));
   }
}
