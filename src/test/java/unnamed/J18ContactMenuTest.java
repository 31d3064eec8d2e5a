package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * J18: Options on a contact (bob, offline: e-mail instead of chat) opens the short menu, FIRE the
 * detailed one; the labels say what the items do (the profile item opens the contact's profile).
 */
public class J18ContactMenuTest {

   @Test
   public void shortAndDetailedMenusOfAContact() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // Wait for bob's row before selecting it.
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      ContactRows.select(ContactRows.contact("bob"));

      // Left soft opens the short menu: with bob offline it offers E-mail and has no Edit.
      ContactRows.menu(AppHarness.LEFT_SOFT, "Go to page");
      List<String> labels = SiteSteps.labels();
      assertTrue(labels.toString(), labels.containsAll(List.of("E-mail", "Call", "SMS", "Show profile", "Go to page")));
      assertFalse(labels.toString(), labels.contains("Edit"));
      // Right soft closes it; wait until the menu is gone before pressing FIRE.
      AppHarness.press(AppHarness.RIGHT_SOFT);
      AppHarness.waitUntil(2000, () -> SiteSteps.menu() == null);

      // FIRE opens the detailed menu, the one that has Edit.
      AppHarness.press(AppHarness.FIRE);
      ContactRows.then(() -> SiteSteps.menu() != null && SiteSteps.labels().contains("Edit"));
      labels = SiteSteps.labels();
      assertTrue(labels.toString(), labels.containsAll(List.of("E-mail", "Show profile", "Photos", "Add as contact", "Move to group", "Edit", "Delete contact")));
      // Show profile opens bob's profile page, and the URL names him.
      SiteSteps.pick("Show profile");
      SiteSteps.waitPage("c=profile");
      assertTrue(SiteSteps.url(), SiteSteps.url().contains("username=bob"));
   }
}
