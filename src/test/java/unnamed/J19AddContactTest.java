package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J19: Tools > Add contact > Find by username: an empty username is refused with "Username is
 * required."; with a username and a group the contact is added under that group and the other
 * account gets the friend request. (alice first deletes bob, the only other account.)
 */
public class J19AddContactTest {

   @Test
   public void addAContactByUsernameIntoAGroup() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // The contact list arrives after log-in, so bob's row must be there before the Friends group
      // is read or bob is deleted.
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      // Read before the delete; the re-added bob must end up with this same parentId.
      int friends = ContactRows.intValue(ContactRows.group("Friends"), "parentId");
      ContactRows.detailMenu("bob");
      SiteSteps.pick("Delete contact");
      ContactRows.answer("Delete bob", AppHarness.LEFT_SOFT);
      // bob is removed first, so adding him again creates a new contact and sends him a new
      // request.
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") == null);

      ContactRows.fromList(128, 12, 40);
      AppHarness.waitForState(57);
      // Three DOWN presses from the first field reach the item whose FIRE submits; the username is
      // still empty here.
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      ContactRows.answer("Username is required.", AppHarness.LEFT_SOFT);
      // The refused form stays open: still state 57, not the list.
      assertEquals(57, AppHarness.state());

      // Three UP presses go back to the username field.
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("bob");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);

      AppHarness.waitUntil(5000, () -> AppHarness.state() == 10 && ContactRows.contact("bob") != null);
      assertEquals(friends, ContactRows.intValue(ContactRows.contact("bob"), "parentId"));
      // The request reaches bob's client as a 414 whose field 3 names alice.
      assertEquals("alice", bob.await(414).getStringField((short) 3));
      bob.close();
   }
}
