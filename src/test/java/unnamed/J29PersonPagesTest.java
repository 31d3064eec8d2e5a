/*
 * Selects bob and opens each of his site pages from the contact menu, checking the URL and title
 * for each one.
 */
package unnamed;

import static unnamed.SiteSteps.SITE;
import static unnamed.SiteSteps.opens;
import static unnamed.SiteSteps.selectContact;

import org.junit.Test;

/** J29: a contact's profile, photos, gift, buzz and look-out pages. */
public class J29PersonPagesTest {

   @Test
   public void contactMenuOpensThePersonsPages() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // Bob is selected again before every page, so each opens call starts from his selected row.
      selectContact("bob");
      opens(SITE + "c=profile&v=midlet&a=home&username=bob", "bob", 333);
      selectContact("bob");
      opens(SITE + "c=photo&v=midlet&username=bob&a=home", "bob's photos", 204, 334);
      selectContact("bob");
      opens(SITE + "c=store&v=midlet&a=home&e=3&ty=1&username=bob", "Gift for bob", 204, 133);
      selectContact("bob");
      // bob's contact id at alice's, and his presence (offline)
      String bob = "&cid=" + SiteSteps.read(SiteSteps.selectedRow(), "id") + "&pres=99";
      // The buzz and look-out URLs, unlike the others, end with the cid and pres parameters built
      // above.
      opens(SITE + "c=buzz&a=home&v=midlet" + bob, "Buzz", 204, 38);
      selectContact("bob");
      opens(SITE + "c=lookout&a=home&v=midlet" + bob, "Look-out", 204, 185);
   }
}
