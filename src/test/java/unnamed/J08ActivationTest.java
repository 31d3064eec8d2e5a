package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J08: activate the account with the code the server sent by SMS (step 3, state 41). Activate with
 * no code sends nothing; a wrong code shows the server's error; the printed code activates the
 * account and the app goes on to the welcome notice and the contact list.
 */
public class J08ActivationTest {

   @Test
   public void printedCodeActivatesTheAccount() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.register("dave", "dave-pw", "15550000004");
      AccountSteps.loginToActivation();

      // Activate with the code field empty: after half a second no [204] may have reached the
      // server, and step 3 stays.
      AccountSteps.tap(SiteSteps.text(412));
      Thread.sleep(500);
      assertFalse(AccountSteps.console().contains("[204]"));
      assertEquals(41, AppHarness.state());

      // The server's error for 0000 is answered, and the form stays for the next try.
      AccountSteps.fill(SiteSteps.text(387), "0000");
      AccountSteps.tap(SiteSteps.text(412));
      ContactRows.answer("The activation code is wrong", AppHarness.LEFT_SOFT);

      // The code the server printed for dave's SMS activates the account.
      AccountSteps.fill(SiteSteps.text(387), AccountSteps.activationCode("dave"));
      AccountSteps.tap(SiteSteps.text(412));
      ContactRows.answer("Welcome, dave!", AppHarness.LEFT_SOFT);
      AppHarness.waitForState(10);
      assertTrue(AccountSteps.console().contains("dave activated"));
   }
}
