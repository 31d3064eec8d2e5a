package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J49: a server message (bob is online, alice's look-out) waits while a page is shown and comes
 * up on the contact list; a server notice with a link (bob's buzz) opens it with OK.
 */
public class J49ServerNoticeTest {

   @Test
   public void aMessageWaitsForTheListAndANoticeOpensItsLink() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.selectContact("bob");
      // Opens the look-out page, so a page is shown when bob logs in.
      SiteSteps.fromContactList(204, 185);
      SiteSteps.waitPage("c=lookout");

      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // The message must wait and not cover the page, so the test pauses and checks that no
      // overlay is shown.
      Thread.sleep(1000);
      assertTrue("nothing covers the page", ((Vector) AppHarness.field("overlays")).isEmpty());
      // back to the contact list tab (LEFT goes through the open tabs)
      ChatSteps.toTab(AppHarness.LEFT, 10);
      // The waiting message comes up only once the contact list tab is current.
      AppHarness.waitUntil(5000, () -> dialogText() != null);
      assertEquals(10, AppHarness.state());
      assertEquals("bob is online now.", dialogText());
      assertEquals(SiteSteps.text(337), SiteSteps.read(((Vector) AppHarness.field("overlays")).lastElement(), "title"));
      // menuCommand on the left soft key dismisses the message.
      leftSoftKey("menuCommand");
      AppHarness.waitUntil(5000, () -> dialogText() == null);

      bob.send(AppHarness.Client.packet(922, 1, (byte) 0, 2, "http://www.messenger.example/sites/index.php?c=buzz&a=home&cid="
            + J68AlertsTabTest.contactId(bob, "alice"), 4, 0, 9, 1));
      AppHarness.waitUntil(5000, () -> "bob buzzed you!".equals(dialogText()));
      leftSoftKey("yesCommand");
      SiteSteps.waitPage("username=bob");
   }

   /** Presses the left soft key once the paint has put this command of the canvas on it. */
   static void leftSoftKey(String command) throws Exception {
      // The soft keys are set during paint, so a press before then would hit the previous command.
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[0] == AppHarness.field(command));
      AppHarness.press(AppHarness.LEFT_SOFT);
   }

   /** The text of the dialog on top, or null. */
   static String dialogText() throws Exception {
      Vector items = (Vector) AppHarness.field("overlays");
      // Overlays stack with the newest last; the first paragraph of the top one is its text.
      return items.isEmpty() ? null : (String) ((Vector) SiteSteps.read(items.lastElement(), "paragraphs")).firstElement();
   }
}
