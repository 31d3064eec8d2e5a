/*
 * Checks that each common-menu and Browse item loads its site address, and that key 3 pressed with
 * the menu open does the same. Each opens call gets the full expected URL, a label and the text
 * ids of the menu path that leads to the item. The path is one id for an item of the common menu,
 * or Browse (190) followed by the id of the item under it.
 */
package unnamed;

import static unnamed.SiteSteps.SITE;
import static unnamed.SiteSteps.opens;

import org.junit.Test;

/** J59: the community and portal items of the common menu and of Browse, and the key 3 shortcut. */
public class J59PortalPagesTest {

   @Test
   public void commonAndBrowseItemsOpenTheirPages() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // One id: these items are picked straight from the common menu.
      opens(SITE + "c=migworld&v=midlet&a=get_mobpage", "Home", 195);
      opens(SITE + "c=group&v=midlet&a=list_groups_home&e=3", "Groups", 140);
      opens(SITE + "c=bot&a=bot_list&v=midlet", "Bots", 367);
      // the labels say what the items open
      org.junit.Assert.assertEquals("Store", SiteSteps.text(194));
      org.junit.Assert.assertEquals("Merchant dashboard", SiteSteps.text(192));
      org.junit.Assert.assertEquals("Store items", SiteSteps.text(54));
      // The Store text id is pinned just above, so this address is known to come from the Store
      // item.
      opens(SITE + "c=store&v=midlet&a=main&id=111", "Store", 194);
      opens(SITE + "c=leaderboard&v=midlet&a=home", "Leaderboard", 385);
      opens(SITE + "c=merchant&v=midlet&a=dashboard", "Merchant", 192);
      opens(SITE + "c=profile&a=search&v=midlet", "Find people", 396);
      opens(SITE + "c=help&a=main&v=midlet", "Help", 145);
      // From here on, every path first opens Browse, then picks the item inside it.
      opens(SITE + "c=profile&a=home&v=midlet", "alice", 190, 210);
      opens(SITE + "c=avatar&v=midlet&a=home", "Display picture", 190, 377);
      opens(SITE + "c=group&v=midlet&a=list_my_groups&e=3", "My groups", 190, 374);
      opens(SITE + "c=profile&a=user_blog_posts&v=midlet&username=alice", "alice's blog", 190, 382);
      opens(SITE + "c=photo&v=midlet&username=alice&a=home", "My photos", 190, 209);
      opens(SITE + "c=store&a=home&e=3&ty=5&v=midlet", "Store", 190, 54);
      // the number shown next to Portal: key 3 with the menu open
      SiteSteps.options();
      AppHarness.press('3');
      // Waiting on the full URL ties the shortcut to the same portal address as the Home item at
      // the top.
      SiteSteps.waitPage(SITE + "c=migworld&v=midlet&a=get_mobpage");
   }
}
