package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J10: forgot password. The login form's link opens state 14; with no number the form gives the
 * "required" error and sends nothing; with the account's number the server sends the password by
 * SMS (printed) and the app shows its answer.
 */
public class J10ForgotPasswordTest {

   @Test
   public void passwordIsSentToTheAccountsNumber() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      AccountSteps.tap(SiteSteps.text(127));
      AppHarness.waitForState(14);

      // OK with the number empty: the form's own error, and no [209] may reach the server.
      AccountSteps.tap(SiteSteps.text(88));
      assertEquals(SiteSteps.text(199) + " is required.", ContactRows.dialog());
      Thread.sleep(500);
      assertFalse(AccountSteps.console().contains("[209]"));
      AppHarness.softKey(AppHarness.LEFT_SOFT);

      AccountSteps.fill(SiteSteps.text(199), "15550000001");
      AccountSteps.tap(SiteSteps.text(88));
      // The server's answer shows the number with a leading +.
      ContactRows.answer("Your password was sent to +15550000001.", AppHarness.LEFT_SOFT);
      // The last SMS line printed by the server holds alice's password; the group takes it up to
      // the first whitespace.
      assertEquals("secret1", AccountSteps.last("SMS to [^:]*: Your password for alice is (\\S+)"));
   }
}
