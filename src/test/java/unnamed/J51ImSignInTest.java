package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/**
 * J51: alice (MSN and Yahoo set up) signs in to MSN and out again from its menu, then in to all
 * and out of all from the IM accounts menu; the server's state comes back as the service state
 * the title bar draws (2 = signed in).
 */
public class J51ImSignInTest {

   @Test
   public void signInAndOutOfOneNetworkAndOfAll() throws Exception {
      AppHarness.startServer("src/test/resources/seed-im.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");

      // Rows mix a label and a text id. Signing in here drives service 2, so MSN is service 2 and
      // Yahoo is 3.
      imMenu("MSN", 296);
      AppHarness.waitUntil(5000, () -> serviceState(2) == 2);
      // Yahoo stays at 1 while MSN signs in, because sign-in is per service.
      assertEquals(1, serviceState(3));
      imMenu("MSN", 297);
      AppHarness.waitUntil(5000, () -> serviceState(2) == 1);

      imMenu(SiteSteps.text(294));
      // Both states are in one condition, so the wait holds until the sign-in to all has come back
      // for both.
      AppHarness.waitUntil(5000, () -> serviceState(2) == 2 && serviceState(3) == 2);
      imMenu(SiteSteps.text(295));
      AppHarness.waitUntil(5000, () -> serviceState(2) == 1 && serviceState(3) == 1);
   }

   /** Options, IM accounts, then these rows (labels or text ids) in turn. */
   static void imMenu(Object... rows) throws Exception {
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(188));
      for (Object row : rows) {
         // An Integer row is a text id that is looked up first. Any other row must be a String, or
         // the cast throws.
         SiteSteps.pick(row instanceof Integer ? SiteSteps.text((Integer) row) : (String) row);
      }
   }

   /** The app's state of a service (0 not set up, 1 can sign in, 2 signed in). */
   static int serviceState(int serviceId) throws Exception {
      // The buddy table is keyed by the id's decimal string, e.g. 3 -> "3".
      Object token = ((Hashtable) AppHarness.get("buddyTable")).get(String.valueOf(serviceId));
      return ((Number) SiteSteps.read(token, "accountState")).intValue();
   }
}
