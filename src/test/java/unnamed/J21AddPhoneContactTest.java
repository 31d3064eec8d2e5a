/*
 * Signs in as alice on the seeded server and fills in the add-phone-contact form by key presses,
 * then checks the new row's number, group and flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J21: Tools > Add contact > Add phone contact: number, name and group add a phone contact. */
public class J21AddPhoneContactTest {

   @Test
   public void addAPhoneBookContact() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.waitUntil(5000, () -> ContactRows.group("Friends") != null);

      ContactRows.fromList(128, 12, 15);
      AppHarness.waitForState(52);
      // FIRE opens the focused first field for typing, so the number goes into the form's first
      // entry.
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("15550001234");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("Mum");
      // The remaining presses only move focus and confirm by position, so they depend on the
      // form's field order: a new or reordered field would send them to the wrong control.
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);

      // Waiting for both the state and the row keeps the assertions from reading a list that is
      // still being updated.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 10 && ContactRows.contact("Mum") != null);
      Object mum = ContactRows.contact("Mum");
      // The number is kept as the row's "title" while "Mum" is the name the row is found by.
      assertEquals("15550001234", ContactRows.value(mum, "title"));
      assertEquals(ContactRows.intValue(ContactRows.group("Friends"), "parentId"), ContactRows.intValue(mum, "parentId"));
      assertEquals(0, ContactRows.intValue(mum, "flags"));
   }
}
