package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J70: on bob's call page the server offers a call from alice's phone (screen 28: OK hands
 * tel:<bob's mobile> to the host's platformRequest) and a call-back (screen 29: OK sends 970,
 * which the billing stand-in refuses).
 */
public class J70CallOfferTest {

   @Test
   public void dialTheOfferedNumberAndAskForACallBack() throws Exception {
      // The host reports from other threads while the test streams the list, so it must be safe to
      // copy.
      List<String> hostMessages = new CopyOnWriteArrayList<>();
      // Registered before the app starts, so the host's report of the tel: request is caught.
      Message.addListener((level, title, text, thrown) -> hostMessages.add(text));
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // bob is online, so his row offers a chat
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");

      callPageOfBob();
      SiteSteps.select("Call from my phone");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(10000, () -> "Call +15550000002 from your phone?".equals(J49ServerNoticeTest.dialogText()));
      J49ServerNoticeTest.leftSoftKey("okCommand");
      // OK hands "tel:+15550000002" to platformRequest. The host's message ends with it.
      AppHarness.waitUntil(5000, () -> hostMessages.stream().anyMatch(m -> m.endsWith("tel:+15550000002")));

      callPageOfBob();
      SiteSteps.select("Ask for a call-back");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(10000, () -> "Ask for a call-back to +15550000002?".equals(J49ServerNoticeTest.dialogText()));
      J49ServerNoticeTest.leftSoftKey("okCommand");
      AppHarness.waitUntil(10000, () -> J49ServerNoticeTest.dialogText() != null && J49ServerNoticeTest.dialogText().startsWith("The call-back was not placed"));
      // Only the refusal notice is open. The question closed when OK was pressed.
      assertTrue(((Vector) AppHarness.field("overlays")).size() == 1);
   }

   /** The chat with bob (from his row in the contact list tab), its Options, Call; waits for the call page. */
   private static void callPageOfBob() throws Exception {
      // Each call page starts again from the contact list tab (state 10).
      ChatSteps.toTab(AppHarness.LEFT, 10);
      assertEquals(10, AppHarness.state());
      SiteSteps.selectContact("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(45));
      SiteSteps.waitPage("c=call&a=home");
   }
}
