/*
 * Walks a logged-in alice through the people search page: she fills the q field, sends the form as
 * a GET whose full query string is checked, and follows the bob link in the results to his
 * profile. Each FIRE press acts on the item that the preceding select call focused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J55: a text field filled on a page, its form sent as a GET, and a link of the result followed. */
public class J55SearchFormTest {

   @Test
   public void findPeopleSendsTheSearchAndTheResultLinkOpensTheProfile() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.fromContactList(396);
      SiteSteps.waitPage("c=profile&a=search");

      SiteSteps.select("q");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("bo");
      // The typed text already shows in the page words before sending, which proves the field
      // holds it.
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("Username or name: bo Search"));
      SiteSteps.select("Search");
      AppHarness.press(AppHarness.FIRE);
      // Matching on the q fragment skips the search page itself, whose address has no q.
      SiteSteps.waitPage("&q=bo&");
      assertEquals("http://www.messenger.example/sites/index.php?c=profile&a=search&q=bo&go=Search", SiteSteps.url());

      SiteSteps.select("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("c=profile&a=home&username=bob");
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("Bob here"));
   }
}
