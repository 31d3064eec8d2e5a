package unnamed;

import org.junit.Test;

/**
 * J31: Invite by SMS: the form offers the own username as the name; with a mobile number the
 * server sends the invitation and the app shows its answer.
 */
public class J31InviteBySmsTest {

   @Test
   public void inviteAFriendBySms() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      ContactRows.fromList(158);
      AppHarness.waitForState(23);
      Object form = AppHarness.field("form");

      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("15550009999");
      AppHarness.press(AppHarness.DOWN);
      // DOWN moves to the name field, filled with the own username; waiting lets the focus move
      // first.
      ContactRows.then(() -> "alice".equals(SiteSteps.call(form, "valueAt", SiteSteps.call(form, "focusIndex"))));
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      // The server's answer names the number the invitation went to.
      ContactRows.answer("Your invitation was sent to 15550009999.", AppHarness.LEFT_SOFT);
   }
}
