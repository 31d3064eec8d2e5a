package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J23: Delete contact asks first; after OK the contact leaves the list, and the other account (the
 * test) no longer sees this one online.
 */
public class J23DeleteContactTest {

   @Test
   public void deleteAContactAfterTheConfirmation() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      ContactRows.detailMenu("bob");
      SiteSteps.pick("Delete contact");
      ContactRows.answer("Delete bob from your contacts?", AppHarness.LEFT_SOFT);

      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") == null);
      // Counter 0: bob was the only contact in Friends.
      assertEquals(0, ContactRows.intValue(ContactRows.group("Friends"), "counter"));
      // bob's own list showed alice online at his log-in; now she goes offline for him
      SettingsPacket seen;
      // 403s with presence 1 left over from bob's log-in are skipped; the first other one must be
      // 99.
      do {
         seen = bob.await(403);
      } while (seen.getIntField((short) 4).intValue() == 1);
      assertEquals(99, seen.getIntField((short) 4).intValue());
      // The confirmation leaves no dialog open.
      assertNull(ContactRows.dialog());
      bob.close();
   }
}
