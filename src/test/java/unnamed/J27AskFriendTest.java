package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J27: "Add as contact" on a contact that no longer lists you (the test, as bob, removed alice)
 * asks after a confirmation; bob gets the request, accepts it, and both lists show each other
 * online.
 */
public class J27AskFriendTest {

   @Test
   public void askAContactToBecomeFriendsAgain() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Wait for bob online first, so the later 99 is a change caused by his packet.
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null && ContactRows.intValue(ContactRows.contact("bob"), "state") == 1);
      // bob removes alice with a 406 carrying field 53 of the 402 he got about her.
      bob.send(AppHarness.Client.packet(406, 1, bob.await(402).getIntField((short) 53)));
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "state") == 99);

      ContactRows.detailMenu("bob");
      SiteSteps.pick("Add as contact");
      ContactRows.answer("Add bob to your contacts?", AppHarness.LEFT_SOFT);
      SettingsPacket request = bob.await(414);
      assertEquals("alice", request.getStringField((short) 3));

      // bob's accepting 418 gives back field 1 of the request.
      bob.send(AppHarness.Client.packet(418, 1, (byte) 1, 2, request.getIntField((short) 1)));
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "state") == 1);
      // bob sees alice again, field 58 set to 1.
      SettingsPacket alice = bob.await(402);
      assertEquals("alice", alice.getStringField((short) 57));
      assertEquals(1, alice.getIntField((short) 58).intValue());
      bob.close();
   }
}
