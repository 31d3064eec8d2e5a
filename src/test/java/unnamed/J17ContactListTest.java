package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * J17: after log-in the list shows the own title bar, the groups and the contacts with their
 * presence (bob, logged in from the test, online); keys move, page, go to the top and bottom, and switch
 * tabs.
 */
public class J17ContactListTest {

   @Test
   public void listShowsOwnBarGroupAndOnlineFriendAndKeysMove() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Wait for bob, logged in from the test, to show with state 1 before reading the rows.
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null && ContactRows.intValue(ContactRows.contact("bob"), "state") == 1);

      List<Object> rows = ContactRows.rows();
      // The first row is the own title bar, holding alice's profile name.
      assertEquals(8, ContactRows.intValue(rows.get(0), "kind"));
      assertEquals("alice", ContactRows.profile(1));
      // Bob sits directly under the Friends group row.
      assertEquals(rows.indexOf(ContactRows.group("Friends")) + 1, rows.indexOf(ContactRows.contact("bob")));
      assertEquals("Bob here", ContactRows.value(ContactRows.contact("bob"), "tag"));

      // Taken before any key is pressed; the list does not change while the keys move the
      // selection.
      int last = rows.size() - 1;
      // Three downs from the start must land on bob's row.
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      ContactRows.then(() -> ContactRows.selected() == rows.indexOf(ContactRows.contact("bob")));
      // 1 goes to the top row and 7 to the last.
      AppHarness.press('1');
      ContactRows.then(() -> ContactRows.selected() == 0);
      AppHarness.press('7');
      ContactRows.then(() -> ContactRows.selected() == last);
      // the list fits on one page: 3 pages up to the top row, 9 down to the last
      AppHarness.press('3');
      ContactRows.then(() -> ContactRows.selected() == 0);
      AppHarness.press('9');
      ContactRows.then(() -> ContactRows.selected() == last);

      // Right switches to another tab, so the state leaves 10; left comes back to it.
      AppHarness.press(AppHarness.RIGHT);
      ContactRows.then(() -> AppHarness.state() != 10);
      AppHarness.press(AppHarness.LEFT);
      ContactRows.then(() -> AppHarness.state() == 10);
      bob.close();
   }
}
