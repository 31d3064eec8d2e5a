package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J06: register, step 1. A taken username brings the server's suggestions (the progress box
 * closes); a free one goes on to the details form (step 2, state 30) with that name.
 */
public class J06RegisterUsernameTest {

   @Test
   public void takenNameShowsSuggestionsFreeNameGoesOn() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(248));
      AppHarness.waitForState(62);

      // "Alice" differs from the seeded account only in case and is still refused, with "alice1"
      // among the suggestions.
      AccountSteps.fill(SiteSteps.text(328), "Alice");
      AccountSteps.tap(SiteSteps.text(391));
      AppHarness.waitUntil(5000, () -> AccountSteps.labels().contains(SiteSteps.text(392)));
      assertTrue(AccountSteps.labels().toString(), AccountSteps.labels().contains("alice1"));
      // After the refusal the progress box is closed and the app stays on step 1.
      assertNull(AppHarness.field("activeBox"));
      assertEquals(62, AppHarness.state());

      AccountSteps.fill(SiteSteps.text(328), "carol");
      AccountSteps.tap(SiteSteps.text(391));
      AppHarness.waitForState(30);
      // Step 2 carries the chosen name on to the details form.
      assertTrue(AccountSteps.labels().toString(), AccountSteps.labels().contains("carol"));
      assertTrue(AccountSteps.labels().contains(SiteSteps.text(268)));
   }
}
