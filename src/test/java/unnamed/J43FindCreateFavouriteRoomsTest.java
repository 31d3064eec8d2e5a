/*
 * Drives the rooms tab and the rooms menu through the app's site pages. Alice creates the room
 * teatime with a form, refreshes the list to see it, finds it with a search, adds it to her
 * favourites and removes it, and opens its setup page. Each step needs the room made by the first
 * one. roomsMenu opens the left soft key menu and picks an item by its text id, and fill writes
 * one form field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J43: from the rooms menu alice creates the room teatime on the site, finds it with Search rooms,
 * adds it to her favourites (it shows under Favourites) and removes it again, and opens its
 * page with Room setup.
 */
public class J43FindCreateFavouriteRoomsTest {

   @Test
   public void createFindFavouriteAndShowARoom() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      ChatSteps.toRoomsTab();
      // FIRE on the General row opens that category before the menu is used.
      ChatSteps.selectRoom("General", 1);
      AppHarness.press(AppHarness.FIRE);

      roomsMenu(91);
      SiteSteps.waitPage("c=chatroom&a=create");
      fill("name", "teatime");
      fill("topic", "Tea and talk");
      SiteSteps.select("Create");
      AppHarness.press(AppHarness.FIRE);
      // The page words are polled until the site's confirmation sentence appears.
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("The room teatime is ready."));

      ChatSteps.toRoomsTab();
      // The right soft key asks for the list again, so the new room teatime appears as a row.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRow("teatime", 2) != null);
      roomsMenu(270);
      SiteSteps.waitPage("c=chatroom&a=search");
      fill("q", "tea");
      SiteSteps.select("Search");
      AppHarness.press(AppHarness.FIRE);
      // The search for "tea" must list teatime with (0) and must leave out Lobby, which shows that
      // the results are filtered.
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("teatime (0)"));
      assertFalse(SiteSteps.words().contains("Lobby"));

      ChatSteps.toRoomsTab();
      ChatSteps.selectRoom("teatime", 2);
      roomsMenu(267);
      // Adding teatime to the favourites turns its row's expanded flag true. Removing it later
      // must turn the flag false again.
      AppHarness.waitUntil(5000, () -> (Boolean) SiteSteps.read(ChatSteps.roomRow("teatime", 2), "expanded"));
      ChatSteps.selectRoom("Favourites", 1);
      AppHarness.press(AppHarness.FIRE);
      // Once Favourites is opened, the teatime row must sit at index 1. After the removal, its
      // first occurrence must lie past index 1.
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRows().indexOf("teatime 0/25") == 1);
      ChatSteps.selectRoom("teatime", 2);
      roomsMenu(256);
      AppHarness.waitUntil(5000, () -> ChatSteps.roomRows().indexOf("teatime 0/25") > 1);
      assertFalse((Boolean) SiteSteps.read(ChatSteps.roomRow("teatime", 2), "expanded"));

      ChatSteps.selectRoom("teatime", 2);
      roomsMenu(358);
      SiteSteps.waitPage("a=setup&roomName=teatime");
      // The title, topic and owner must match what alice entered at creation. The words are passed
      // as the message so that a failure prints the page.
      assertEquals("teatime", SiteSteps.read(SiteSteps.page(), "title"));
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("Topic: Tea and talk"));
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("Owner: alice."));
   }

   /**
    * SiteSteps.text(id) gives the label by which the item is picked, so the menu is matched on its
    * displayed text.
    */
   private static void roomsMenu(int id) throws Exception {
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(id));
   }

   // A text field of the page: selected, opened with FIRE, written.
   private static void fill(String field, String text) throws Exception {
      SiteSteps.select(field);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText(text);
   }
}
