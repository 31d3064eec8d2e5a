package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * J09: resend the activation code. From step 3 the link opens state 40 with the number filled in;
 * OK makes the server send a new code (printed as SMS) and tells so; back on step 3 the new code
 * activates the account.
 */
public class J09ResendCodeTest {

   @Test
   public void newCodeIsSentAndActivates() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.register("erin", "erin-pw", "15550000005");
      AccountSteps.loginToActivation();
      // Kept to check that the resend gives a different code.
      String first = AccountSteps.activationCode("erin");

      AccountSteps.tap(SiteSteps.text(262));
      AppHarness.waitForState(40);
      // State 40 opens with the account's number already filled in.
      assertEquals("15550000005", AccountSteps.value(SiteSteps.text(199)));
      AccountSteps.tap(SiteSteps.text(88));
      ContactRows.answer("A new activation code was sent to 15550000005", AppHarness.LEFT_SOFT);
      // OK on the notice returns to step 3.
      assertEquals(41, AppHarness.state());
      String second = AccountSteps.activationCode("erin");
      assertNotEquals(first, second);

      // Only the second code is used, so a successful activation proves the new one works.
      AccountSteps.fill(SiteSteps.text(387), second);
      AccountSteps.tap(SiteSteps.text(412));
      ContactRows.answer("Welcome, erin!", AppHarness.LEFT_SOFT);
      AppHarness.waitForState(10);
   }
}
