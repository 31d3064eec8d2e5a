package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J42: alice joins Lobby with FIRE on its row (its topic shows, bob in the room sees her come),
 * then, after leaving, with Join room in the rooms menu, and from the Join link of the room's page.
 */
public class J42JoinRoomTest {

   @Test
   public void joinARoomFromTheListTheMenuAndALink() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);

      ChatSteps.joinLobby();
      // The room's topic shows up as a line of the new tab.
      assertTrue(ChatSteps.lines(ChatSteps.chat()).contains("Welcome to the lobby"));
      // bob's 703 notices carry their text in field 5.
      assertEquals("alice has entered", bob.await(703).getStringField((short) 5));
      leave(bob);

      ChatSteps.toRoomsTab();
      ChatSteps.selectRoom("Lobby", 2);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // The rooms menu item is found by its text id and joins the selected room.
      SiteSteps.pick(SiteSteps.text(169));
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 6 && ChatSteps.chat("Lobby") != null);
      assertEquals("alice has entered", bob.await(703).getStringField((short) 5));
      leave(bob);

      ChatSteps.toRoomsTab();
      ChatSteps.selectRoom("Lobby", 2);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(358));
      // The room's page on the site; its Join Lobby link joins without switching screens, so the
      // test waits only for the tab.
      SiteSteps.waitPage("c=chatroom&v=midlet&a=setup&roomName=Lobby");
      SiteSteps.select("Join Lobby");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> ChatSteps.chat("Lobby") != null);
      assertNotNull(ChatSteps.chat("Lobby"));
      assertEquals("alice has entered", bob.await(703).getStringField((short) 5));
      bob.close();
   }

   // Leave chat in the room's menu: the tab closes and bob sees alice go.
   private static void leave(AppHarness.Client bob) throws Exception {
      ChatSteps.chatMenu(75);
      AppHarness.waitUntil(5000, () -> ChatSteps.chat("Lobby") == null);
      // bob must see each leave before the next join, or the next await on 703 could read the old
      // notice.
      assertEquals("alice has left", bob.await(703).getStringField((short) 5));
   }
}
