package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J45: Leave chat in the menu of the room Lobby closes its tab; bob, still there, sees alice
 * leave, and the rooms list counts one user again.
 */
public class J45LeaveRoomTest {

   @Test
   public void leaveARoom() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);
      ChatSteps.joinLobby();
      int tabs = ChatSteps.bindings().size();

      ChatSteps.chatMenu(75);
      AppHarness.waitUntil(5000, () -> ChatSteps.bindings().size() == tabs - 1);
      assertNull(ChatSteps.chat("Lobby"));
      SettingsPacket left = bob.await(703);
      // Notices whose byte field 3 is not 0 are skipped; alice's leave has 0.
      while (left.getByteField((short) 3).intValue() != 0) {
         left = bob.await(703);
      }
      assertEquals("alice", left.getStringField((short) 2));

      ChatSteps.toRoomsTab();
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      // The room count drops back to 1/25 only after a refresh.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRows().contains("Lobby 1/25"));
      bob.close();
   }
}
