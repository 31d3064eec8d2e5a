/*
 * Moves bob out of Friends and back through his "Move to group" menu, checking his parentId, the
 * group's counter and where his row lands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J24: Move to group lists "No group" and the groups; the contact moves out and back in. */
public class J24MoveContactTest {

   @Test
   public void moveAContactOutOfItsGroupAndBack() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      // The Friends group row's parentId is the value bob's row carries while he is in Friends,
      // and the wait on the way back compares against it.
      int friends = ContactRows.intValue(ContactRows.group("Friends"), "parentId");

      move("No group");
      // "No group" leaves bob with parentId -1, and the Friends counter falls to 0.
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "parentId") == -1);
      assertEquals(0, ContactRows.intValue(ContactRows.group("Friends"), "counter"));
      move("Friends");
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "parentId") == friends);
      // Back in Friends, bob's row is the one right after the group row in the list.
      assertEquals(ContactRows.rows().indexOf(ContactRows.group("Friends")) + 1, ContactRows.rows().indexOf(ContactRows.contact("bob")));
   }

   private static void move(String group) throws Exception {
      ContactRows.detailMenu("bob");
      SiteSteps.pick("Move to group");
      // The menu fills in after the pick, so its labels are read only once "No group" is there.
      ContactRows.then(() -> SiteSteps.labels().contains("No group"));
      // Exactly two choices, in this order, since the seed has Friends as its only group.
      assertEquals(java.util.List.of("No group", "Friends"), SiteSteps.labels());
      SiteSteps.pick(group);
   }
}
