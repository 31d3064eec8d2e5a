package unnamed;

import org.junit.Test;

/**
 * J49 after a friend request: alice accepts carol's request, then carol buzzes her; OK on that
 * notice opens carol's profile (it used to go to the answered request's handler and fail, which
 * left the notice on screen for good).
 */
public class J49NoticeAfterRequestTest {

   @Test
   public void okOnANoticeAfterAnsweringARequestOpensItsLink() throws Exception {
      AppHarness.startServer("src/test/resources/seed-notices.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client carol = new AppHarness.Client("carol", "secret3");
      // carol's friend request reaches alice as a notice she can accept.
      carol.send(AppHarness.Client.packet(417, 1, "alice", 2, (byte) 1));
      AppHarness.waitUntil(5000, () -> "carol wants to add you as a friend.".equals(J49ServerNoticeTest.dialogText()));
      J49ServerNoticeTest.leftSoftKey("acceptCommand");
      SiteSteps.waitPage("username=carol");
      // Back to the contact list tab, where notices come up.
      ChatSteps.toTab(AppHarness.LEFT, 10);

      carol.send(AppHarness.Client.packet(922, 1, (byte) 0, 2, SiteSteps.SITE + "c=buzz&a=home&cid=" + J68AlertsTabTest.contactId(carol, "alice"),
            4, 0, 9, 1));
      AppHarness.waitUntil(5000, () -> "carol buzzed you!".equals(J49ServerNoticeTest.dialogText()));
      // OK on the buzz must open its link rather than go to the answered request's handler.
      J49ServerNoticeTest.leftSoftKey("yesCommand");
      // The notice must also leave the screen.
      AppHarness.waitUntil(5000, () -> J49ServerNoticeTest.dialogText() == null);
      SiteSteps.waitPage("c=profile&a=home&username=carol");
   }
}
