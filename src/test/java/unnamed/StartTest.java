package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The host starts main.Main and the canvas shows the first-run intro. */
public class StartTest {

   @Test
   public void firstStartShowsTheIntroThenTheConnectionChoice() throws Exception {
      AppHarness.startApp();
      // The intro (state 49) waits for the left soft key, which leads to the connection choice
      // (54).
      AppHarness.waitForState(49);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(54);
      assertEquals(54, AppHarness.state());
   }
}
