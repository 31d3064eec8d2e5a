/*
 * Opens bob's Edit form from his contact menu, replaces the prefilled name with "Bobby" and checks
 * that the list then holds the renamed row in bob's old group, with "bob" still in its
 * description.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J22: Edit on a contact opens its form filled in; a new name is saved and the list shows it. */
public class J22EditContactTest {

   @Test
   public void renameAContact() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      // The group is read before the edit so the last assertion can show that renaming leaves the
      // group unchanged.
      int friends = ContactRows.intValue(ContactRows.contact("bob"), "parentId");
      ContactRows.detailMenu("bob");
      SiteSteps.pick("Edit");
      AppHarness.waitForState(9);
      Object form = AppHarness.field("form");
      // The focused field already holds "bob", which shows the form opens filled in.
      assertEquals("bob", SiteSteps.call(form, "valueAt", SiteSteps.call(form, "focusIndex")));

      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("Bobby");
      // Presses DOWN until the focused label is "Update contact", for at most 20 presses; if it is
      // never reached, FIRE hits another control and the wait below fails.
      for (int i = 0; i < 20 && !"Update contact".equals(SiteSteps.call(form, "labelAt", SiteSteps.call(form, "focusIndex"))); i++) {
         Object before = SiteSteps.call(form, "focusIndex");
         AppHarness.press(AppHarness.DOWN);
         // Each press waits for the focus index to change, so the next label check never reads the
         // old position.
         ContactRows.then(() -> !before.equals(SiteSteps.call(form, "focusIndex")));
      }
      AppHarness.press(AppHarness.FIRE);

      AppHarness.waitUntil(5000, () -> AppHarness.state() == 10 && ContactRows.contact("Bobby") != null);
      // No row is still named "bob", so the edit renamed the contact rather than adding one.
      assertNull(ContactRows.contact("bob"));
      assertEquals("bob", ContactRows.value(ContactRows.contact("Bobby"), "description"));
      assertEquals(friends, ContactRows.intValue(ContactRows.contact("Bobby"), "parentId"));
   }
}
