package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J56: Back through the page history, the page's own menu items, Save page (reload), Close other tabs and Close tab. */
public class J56PageMenuTest {

   @Test
   public void backPageMenuItemsReloadAndClose() throws Exception {
      // Set before the server starts, so the server is given the app's scheme.
      SiteSteps.appScheme();
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.fromContactList(195);
      SiteSteps.waitPage("get_mobpage");
      // no Back on the first page of the tab
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[0] == AppHarness.field("optionsCommand"));
      assertNull(((Object[]) AppHarness.field("softKeys"))[1]);

      // a link, then Back to the portal
      SiteSteps.select("Find people");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("c=profile&a=search");
      SiteSteps.back();
      SiteSteps.waitPage("get_mobpage");
      // After Back the history holds one entry, the portal.
      assertEquals(1, ((Vector) SiteSteps.read(SiteSteps.loader(), "history")).size());

      // the items the page put in its menu
      SiteSteps.options();
      // The page's own items sit beside the app's Save page (244) and Close tab (76).
      assertTrue(SiteSteps.labels().toString(), SiteSteps.labels().containsAll(java.util.Arrays.asList("Site help", "Find rooms", SiteSteps.text(244), SiteSteps.text(76))));
      SiteSteps.pick("Site help");
      SiteSteps.waitPage("c=help&a=main");
      SiteSteps.back();
      SiteSteps.waitPage("get_mobpage");
      // a relative item is resolved against the link base of the log-in reply
      SiteSteps.options();
      SiteSteps.pick("Find rooms");
      SiteSteps.waitPage("c=chatroom&a=search");
      // The full URL is the site base followed by the relative item.
      assertEquals(SiteSteps.SITE + "c=chatroom&a=search", SiteSteps.url());
      SiteSteps.back();
      SiteSteps.waitPage("get_mobpage");

      // Save page loads the page again from the server: it now counts bob online
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("1 of 2 members online"));
      // bob logs in between the two loads, so the count only moves from 1 to 2 if the page is
      // fetched again.
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      SiteSteps.options();
      SiteSteps.pick(SiteSteps.text(244));
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("2 of 2 members online"));
      bob.close();

      // a second page tab (the portal's New tab); back in the portal, Close other tabs closes it and
      // every tab but the portal and the main tab (the contact list)
      Object portal = SiteSteps.loader();
      SiteSteps.select("New tab");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("c=home&a=main");
      // LEFT goes to the previous tab, the portal.
      AppHarness.press(AppHarness.LEFT);
      // Both the portal loader and state 48 must hold before the menu is opened.
      AppHarness.waitUntil(5000, () -> SiteSteps.loader() == portal && AppHarness.state() == 48);
      SiteSteps.options();
      SiteSteps.pick(SiteSteps.text(415));
      // Two tabs are left: the portal and the main tab.
      AppHarness.waitUntil(5000, () -> ((Vector) SiteSteps.read(AppHarness.field("tabManager"), "bindings")).size() == 2);
      assertEquals(portal, SiteSteps.loader());
      Object main = ((Vector) SiteSteps.read(AppHarness.field("tabManager"), "bindings")).elementAt((Integer) SiteSteps.read(AppHarness.field("tabManager"), "main"));
      // The main tab is found through its index field and is in slot 1.
      assertEquals(1, SiteSteps.read(main, "slot"));

      // Close tab: back to the contact list, no page tab left
      SiteSteps.options();
      SiteSteps.pick(SiteSteps.text(76));
      Object tabs = AppHarness.field("tabManager");
      for (Object tab : (Vector) SiteSteps.read(tabs, "bindings")) {
         // After Close tab, no binding may still hold a page.
         assertFalse(SiteSteps.read(tab, "page") != null);
      }
   }
}
