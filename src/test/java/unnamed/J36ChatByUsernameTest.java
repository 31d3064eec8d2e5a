package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J36: in a room, Options > Chat lists the participants and, last, "Chat with (username)"; an
 * empty name there does nothing, a typed username opens a chat tab with that user.
 */
public class J36ChatByUsernameTest {

   @Test
   public void chatWithATypedUsername() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // bob joins Lobby and waits for the reply first, so he is already a participant when alice
      // opens the room's menu.
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);
      ChatSteps.joinLobby();
      int tabs = ChatSteps.bindings().size();

      ChatSteps.chatMenu(237);
      ChatSteps.pickWhenShown(SiteSteps.text(119));
      // Two spaces count as an empty name: the room stays current and no tab is added.
      AppHarness.enterText("  ");
      AppHarness.waitForState(6);
      assertEquals("Lobby", ChatSteps.header(ChatSteps.chat()));
      assertEquals(tabs, ChatSteps.bindings().size());

      ChatSteps.chatMenu(237);
      ChatSteps.pickWhenShown(SiteSteps.text(119));
      AppHarness.enterText("bob");
      // The new tab becomes current only after the server answers, so the state and the header are
      // both polled.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 6 && "bob".equals(ChatSteps.header(ChatSteps.chat())));
      assertEquals(tabs + 1, ChatSteps.bindings().size());
      ChatSteps.write("found you");
      assertEquals("found you", bob.await(500).getStringField((short) 4));
      bob.close();
   }
}
