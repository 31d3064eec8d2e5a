package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J44: alice, moderator of Lobby, acts on bob from the room's menu: Profile opens his page, Add to
 * contacts the form for an own-network username, Add as contact asks and sends the request (the
 * server's notice is answered once), Kick asks and puts bob out of the room.
 */
public class J44RoomParticipantTest {

   @Test
   public void actOnARoomParticipant() throws Exception {
      // This seed has alice as a moderator of Lobby, which the Kick step needs.
      AppHarness.startServer("src/test/resources/seed-rooms.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);
      ChatSteps.joinLobby();
      Object lobby = ChatSteps.chat();

      // Profile opens bob's page; # then lists the tabs so Lobby can be picked again.
      onBob(330);
      SiteSteps.waitPage("c=profile");
      assertTrue(SiteSteps.url().endsWith("username=bob"));
      AppHarness.press('#');
      ChatSteps.pickWhenShown("Lobby");
      AppHarness.waitUntil(5000, () -> ChatSteps.chat() == lobby);

      onBob(418);
      AppHarness.waitForState(57);
      // The second item of the form holds the username, already filled in with bob.
      Object username = ((java.util.Vector) SiteSteps.read(AppHarness.field("form"), "items")).elementAt(1);
      assertEquals("bob", SiteSteps.read(username, "caption"));
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      // The right soft key leaves the form without sending it.
      AppHarness.waitForState(6);

      onBob(32);
      ContactRows.answer("Add bob to your contacts?", AppHarness.LEFT_SOFT);
      // The server's notice must be answered once; afterwards no dialog may remain.
      ContactRows.answer("bob is already your friend.", AppHarness.LEFT_SOFT);
      // The check is that nothing comes up, so there is only a pause to wait on.
      Thread.sleep(1500);
      assertNull(ContactRows.dialog());

      onBob(171);
      ContactRows.answer("Kick bob out of the room?", AppHarness.LEFT_SOFT);
      SettingsPacket kicked = bob.await(703);
      // Other 703 notices may reach bob first; skip them until one names bob in field 2.
      while (!"bob".equals(kicked.getStringField((short) 2))) {
         kicked = bob.await(703);
      }
      assertEquals("bob", kicked.getStringField((short) 2));
      // The kick notice has 2 in byte field 3, while the leave notices in J45 and J47 have 0.
      assertEquals(2, kicked.getByteField((short) 3).intValue());
      bob.close();
   }

   // Options of the room, the row with this text id, then bob in the participants.
   private static void onBob(int id) throws Exception {
      ChatSteps.chatMenu(id);
      ChatSteps.pickWhenShown("bob");
   }
}
