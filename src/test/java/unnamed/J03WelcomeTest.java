package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J03: the welcome screen (state 43) after the first connection: Language lists the server's
 * languages, Register opens step 1 of the sign-up (state 62), Login the login form (state 15).
 */
public class J03WelcomeTest {

   @Test
   public void languageRegisterAndLoginButtons() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();

      AccountSteps.tap(SiteSteps.text(56));
      // The language list comes from the server, so wait up to 5 s instead of asserting at once.
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() != null);
      assertTrue(SiteSteps.labels().toString(), SiteSteps.labels().contains("English"));
      // Right soft closes the menu without a choice and leaves the welcome screen.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() == null);
      assertEquals(43, AppHarness.state());

      AccountSteps.tap(SiteSteps.text(248));
      AppHarness.waitForState(62);
      assertTrue(AccountSteps.labels().contains(SiteSteps.text(391)));
      // Right soft on step 1 of the sign-up leads to the login form (state 15), not back to 43.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitForState(15);

      // Back through the connection choice to the welcome screen, so its Login button can be tried
      // from there.
      AccountSteps.tap(SiteSteps.text(86));
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(306));
      AppHarness.waitForState(43);
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      assertTrue(AccountSteps.labels().contains(SiteSteps.text(127)));
   }
}
