package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J02: a custom gateway (state 13). With the port left empty the form gives the "required" error
 * and nothing is sent; with host and port and the HTTP box ticked the app says hello over HTTP and
 * logs in over it (the contact list arrives by HTTP).
 */
public class J02CustomGatewayTest {

   @Test
   public void emptyPortIsRefusedThenHttpGatewayWorks() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.waitForState(49);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(189));
      AppHarness.waitForState(13);
      AccountSteps.fill(SiteSteps.text(285), "127.0.0.1");
      AccountSteps.tap(SiteSteps.text(82));
      // The error names the port field's label, and it comes from the form itself.
      assertEquals(SiteSteps.text(233) + " is required.", ContactRows.dialog());
      // Half a second for anything still going out, before checking that no hello reached the
      // server.
      Thread.sleep(500);
      assertTrue(!AccountSteps.console().contains(" hello: "));
      AppHarness.softKey(AppHarness.LEFT_SOFT);

      AccountSteps.fill(SiteSteps.text(233), String.valueOf(AppHarness.port));
      // The HTTP box is ticked before OK; "transport 1" and connectionMode 1 then confirm the HTTP
      // path.
      AccountSteps.tap(SiteSteps.text(148));
      AccountSteps.tap(SiteSteps.text(82));
      AppHarness.waitForState(43);
      assertTrue(AccountSteps.console().contains(", transport 1"));
      assertEquals(1, AppHarness.get("connectionMode"));

      AppHarness.login("alice", "secret1");
      assertNotNull(ContactRows.contact("bob"));
      // A server-side HTTP session shows the login went over HTTP too.
      assertTrue(AccountSteps.console().contains("http session "));
   }
}
