package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J41: the chat-rooms tab lists the room categories; FIRE on General opens it with its rooms and
 * their user counts; Refresh asks again (bob has joined Lobby meanwhile); FIRE closes it again.
 */
public class J41RoomCategoriesTest {

   @Test
   public void browseRoomCategoriesAndTheirRooms() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      ChatSteps.toRoomsTab();
      // Category rows have depth 1 and appear only after the server's list has arrived.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRow("General", 1) != null);
      assertTrue(ChatSteps.roomRows().contains("Favourites"));

      ChatSteps.selectRoom("General", 1);
      AppHarness.press(AppHarness.FIRE);
      // Rooms show at depth 2 as "name users/limit"; nobody is in Lobby yet.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRows().contains("Lobby 0/25"));

      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);
      // The right soft key must read Refresh on this tab before it is pressed.
      Object refresh = ((Object[]) AppHarness.field("softKeys"))[1];
      assertEquals("Refresh", SiteSteps.call(refresh, "getLabel"));
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      // Only the refresh brings in bob's join, which raises the count to 1/25.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRows().contains("Lobby 1/25"));

      ChatSteps.selectRoom("General", 1);
      AppHarness.press(AppHarness.FIRE);
      // A second FIRE on General collapses it, so Lobby is gone at every depth.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRow("Lobby", 2) == null);
      assertNull(ChatSteps.roomRow("Lobby", 0));
      bob.close();
   }
}
