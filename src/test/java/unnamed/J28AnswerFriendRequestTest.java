/*
 * Removes bob from alice's list, then plays two friend requests from the test's bob client: one
 * declined with the right soft key and one accepted with the left, reading bob's packets to see
 * each answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J28: a friend request from the other account (the test) is shown with Accept / Decline. Decline:
 * the other account is told, nothing is added. Accept: each lists the other, online.
 */
public class J28AnswerFriendRequestTest {

   @Test
   public void declineThenAcceptAFriendRequest() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      ContactRows.detailMenu("bob");
      SiteSteps.pick("Delete contact");
      // Deleting bob first means the request starts from a list without him, so the decline can be
      // shown to add nothing.
      ContactRows.answer("Delete bob", AppHarness.LEFT_SOFT);
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") == null);
      bob.send(AppHarness.Client.packet(800, 1, (byte) 1));

      // A 417 packet carrying "alice" is bob's request and makes the app show the Accept/Decline
      // question.
      bob.send(AppHarness.Client.packet(417, 1, "alice", 2, (byte) 1));
      ContactRows.answer("bob wants to add you as a friend.", AppHarness.RIGHT_SOFT);
      // The decline reaches bob as an 801 whose text contains "alice declined".
      assertTrue(bob.await(801).getStringField((short) 1).contains("alice declined"));
      assertNull(ContactRows.contact("bob"));

      bob.send(AppHarness.Client.packet(417, 1, "alice", 2, (byte) 1));
      // The same request again, answered with the left soft key this time, accepts it.
      ContactRows.answer("bob wants to add you as a friend.", AppHarness.LEFT_SOFT);
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null && ContactRows.intValue(ContactRows.contact("bob"), "state") == 1);
      assertTrue(bob.await(801).getStringField((short) 1).contains("alice accepted"));
      SettingsPacket alice;
      // Bob may get other 402 packets first, so the loop skips them until one names alice in field
      // 57.
      do {
         alice = bob.await(402);
      } while (!"alice".equals(alice.getStringField((short) 57)));
      // Field 58 of alice's entry is 1 at bob's end, matching the state 1 awaited for bob in
      // alice's list.
      assertEquals(1, alice.getIntField((short) 58).intValue());
      bob.close();
   }
}
