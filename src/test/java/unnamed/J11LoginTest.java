package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * J11: log in. An empty password is refused on the form (nothing goes out); a wrong password
 * shows the server's error and leads back to the login form; the right one opens the contact list
 * with the account's friends.
 */
public class J11LoginTest {

   @Test
   public void emptyAndWrongPasswordsAreRefusedRightOneLogsIn() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      // Only the username is filled; the password stays empty for the first try.
      AccountSteps.fill(SiteSteps.text(328), "alice");

      // Tapped with no password: the form refuses, and no [200] may reach the server.
      AccountSteps.tap(SiteSteps.text(183));
      assertEquals(SiteSteps.text(227) + " is required.", ContactRows.dialog());
      Thread.sleep(500);
      assertFalse(AccountSteps.console().contains("[200]"));
      AppHarness.softKey(AppHarness.LEFT_SOFT);

      AccountSteps.fill(SiteSteps.text(227), "wrong");
      AccountSteps.tap(SiteSteps.text(183));
      ContactRows.answer("The password is wrong.", AppHarness.LEFT_SOFT);
      // Only the password is filled in again below, so the username must survive the server's
      // error.
      AppHarness.waitForState(15);

      AccountSteps.fill(SiteSteps.text(227), "secret1");
      AccountSteps.tap(SiteSteps.text(183));
      ContactRows.answer("Welcome, alice!", AppHarness.LEFT_SOFT);
      // Once the welcome is answered, the contact list (state 10) holds bob.
      assertEquals(10, AppHarness.state());
      assertNotNull(ContactRows.contact("bob"));
   }
}
