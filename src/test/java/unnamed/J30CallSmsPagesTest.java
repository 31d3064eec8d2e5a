/*
 * Opens a chat with online bob and uses its Options menu to reach the site's call and SMS pages,
 * returning to the chat after each. fromChat does the open, check and return for one page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.SiteSteps.SITE;

import org.junit.Test;

/** J30: Call and SMS from a chat with a contact open the site's call and SMS pages for him. */
public class J30CallSmsPagesTest {

   /**
    * Picks the entry labelled text(label), waits for the URL and checks the URL and page title,
    * then picks text 76 from Options and goes back to the chat tab with ChatSteps.toTab.
    */
   private static void fromChat(String url, String title, int label) throws Exception {
      SiteSteps.options();
      SiteSteps.pick(SiteSteps.text(label));
      SiteSteps.waitPage(url);
      assertEquals(url, SiteSteps.url());
      assertEquals(title, SiteSteps.read(SiteSteps.page(), "title"));
      SiteSteps.options();
      SiteSteps.pick(SiteSteps.text(76));
      ChatSteps.toTab(AppHarness.LEFT, 6);
   }

   @Test
   public void callAndSmsFromTheChatOpenThePagesForTheContact() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      SiteSteps.selectContact("bob");
      // FIRE is pressed only once bob's row reaches state 1, since the chat is opened from his
      // row.
      AppHarness.waitUntil(5000, () -> ((Number) SiteSteps.read(SiteSteps.selectedRow(), "state")).intValue() == 1);
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);

      // The labels are checked first, so a changed text fails here with a clear message rather
      // than as a failed pick inside fromChat.
      assertEquals("Call contact", SiteSteps.text(45));
      assertEquals("Send SMS", SiteSteps.text(404));
      // Both pages carry bob's username as the number parameter (number_to_call and to_number).
      fromChat(SITE + "c=call&a=home&v=midlet&f=call&number_to_call=bob", "Call", 45);
      fromChat(SITE + "c=sms&a=home&v=midlet&f=sms&to_number=bob", "SMS", 404);
      bob.close();
   }
}
