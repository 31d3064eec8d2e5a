package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J58: the terms link of the registration form opens the terms page in the phone's own browser
 * (the host's platformRequest, which the headless host reports as a message), then the app ends.
 */
public class J58PhoneBrowserTest {

   @Test
   public void termsLinkAsksThePhoneToOpenTheTermsPageAndEndsTheApp() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      // Register, a free username, then the registration form (state 30)
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitForState(62);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("carol");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitForState(30);
      Object form = AppHarness.field("form");
      Vector rows = (Vector) SiteSteps.read(form, "items");
      // Moves focus down until the row whose tooltip is text 307. After at most 30 presses a
      // missing row ends the loop.
      for (int i = 0; i < 30 && !SiteSteps.text(307).equals(SiteSteps.read(rows.get((Integer) SiteSteps.call(form, "focusIndex")), "tooltip")); i++) {
         Object before = SiteSteps.call(form, "focusIndex");
         AppHarness.press(AppHarness.DOWN);
         // Waits for the focus to move before the next press, so each step starts from a known
         // row.
         ContactRows.then(() -> !before.equals(SiteSteps.call(form, "focusIndex")));
      }

      List<String> host = new CopyOnWriteArrayList<>();
      // The listener goes in before FIRE, so the host's message cannot be missed.
      Message.addListener((level, title, text, error) -> host.add(text));
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> !host.isEmpty());
      // The host reports the full terms URL handed to platformRequest.
      assertEquals("MIDlet requests that the device handle the following URL: http://www.messenger.example/sites/index.php?c=help&v=wap&a=tc", host.get(0));
      // After the request the MIDlet is destroyed.
      assertTrue((Boolean) SiteSteps.read(AppHarness.field("midlet"), "destroyed"));
   }
}
