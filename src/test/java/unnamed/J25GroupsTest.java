/*
 * Works a group's lifecycle from group row menus: a refused delete of the non-empty Friends, then
 * creating Work, renaming it to Play and deleting Play after the confirmation. The groupMenu
 * helper selects the row and picks the named menu item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J25: from a group row's menu: a new group is created, renamed and deleted after the
 * confirmation; a group that holds contacts may not be deleted and shows its notice.
 */
public class J25GroupsTest {

   @Test
   public void createRenameAndDeleteAGroup() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.waitUntil(5000, () -> ContactRows.group("Friends") != null);

      // Friends holds bob, so deleting it only shows the notice and the group stays.
      groupMenu("Friends", "Delete group...");
      ContactRows.answer("Only empty groups can be deleted.", AppHarness.LEFT_SOFT);
      assertNotNull(ContactRows.group("Friends"));
      // The right soft key closes any menu still open, and the wait makes sure the next groupMenu
      // starts from the list.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      ContactRows.then(() -> SiteSteps.menu() == null);

      // The new group is created from Friends' menu, and the typed text becomes its name.
      groupMenu("Friends", "New group...");
      AppHarness.enterText("Work");
      AppHarness.waitUntil(5000, () -> ContactRows.group("Work") != null);

      groupMenu("Work", "Rename group");
      AppHarness.enterText("Play");
      AppHarness.waitUntil(5000, () -> ContactRows.group("Play") != null);
      assertNull(ContactRows.group("Work"));

      groupMenu("Play", "Delete group...");
      ContactRows.answer("Delete the group Play?", AppHarness.LEFT_SOFT);
      AppHarness.waitUntil(5000, () -> ContactRows.group("Play") == null);
      // Deleting Play leaves Friends with its single contact counted.
      assertEquals(1, ContactRows.intValue(ContactRows.group("Friends"), "counter"));
   }

   /**
    * Selects the group's row, opens the left soft menu (passing the item it expects there), then
    * picks that item.
    */
   private static void groupMenu(String group, String item) throws Exception {
      ContactRows.select(ContactRows.group(group));
      ContactRows.menu(AppHarness.LEFT_SOFT, item);
      SiteSteps.pick(item);
   }
}
