package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J07: register, step 2. With the terms box unticked the form gives its error and sends nothing;
 * ticked, the account is created at the server (its activation code goes out by SMS) and the
 * login form holds the new account.
 */
public class J07RegisterDetailsTest {

   @Test
   public void termsMustBeTickedThenTheAccountIsCreated() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(248));
      AppHarness.waitForState(62);
      AccountSteps.fill(SiteSteps.text(328), "carol");
      AccountSteps.tap(SiteSteps.text(391));
      AppHarness.waitForState(30);
      AccountSteps.fill(SiteSteps.text(227), "carol-pw");
      AccountSteps.fill(SiteSteps.text(199), "15550000003");
      // The current image code is filled in, so the terms box is the only thing the first try
      // lacks.
      AccountSteps.fill(SiteSteps.text(268), AccountSteps.captcha());

      // Tapping the box toggles it: this tap leaves it unticked, so the form refuses; the tap
      // after the error ticks it again.
      AccountSteps.tap(SiteSteps.text(150));
      AccountSteps.tap(SiteSteps.text(304));
      assertEquals(SiteSteps.text(352), ContactRows.dialog());
      // Half a second, then no [207] may have reached the server.
      Thread.sleep(500);
      assertFalse(AccountSteps.console().contains("[207]"));

      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AccountSteps.tap(SiteSteps.text(150));
      AccountSteps.tap(SiteSteps.text(304));
      ContactRows.answer("Your account carol is created", AppHarness.LEFT_SOFT);
      AppHarness.waitForState(15);
      // The login form comes up holding the new account's name.
      assertEquals("carol", AccountSteps.value(SiteSteps.text(328)));
      assertTrue(AccountSteps.activationCode("carol").length() > 0);
   }
}
