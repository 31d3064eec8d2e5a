package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.SiteSteps.SITE;
import static unnamed.SiteSteps.opens;

import org.junit.Test;

/**
 * J48: a mail from bob raises the count of the mail row, reading it brings it down; the mail row
 * and its menu, and E-mail on a contact, open the mail pages; a mail sent reaches bob.
 */
public class J48EmailPagesTest {

   @Test
   public void mailRowAndContactOpenTheMailPagesAndAMailReachesTheContact() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // bob mails alice: the count of the summary row goes up
      assertEquals(0, AppHarness.get("listSize"));
      AppHarness.Client mailer = new AppHarness.Client("bob", "secret2");
      // bob posts the compose form through his own client and then logs off, so he is offline
      // later.
      mailer.send(AppHarness.Client.packet(922, 1, (byte) 0, 2, SITE + "c=email&a=compose", 3, "to=alice&subject=Hi&body=Tea", 4, 0));
      mailer.await(923);
      mailer.close();
      AppHarness.waitUntil(5000, () -> AppHarness.get("listSize").equals(1));
      // The mail summary is the row of kind 6; it must be selected before FIRE.
      for (Object row : ContactRows.rows()) {
         if (ContactRows.intValue(row, "kind") == 6) {
            ContactRows.select(row);
         }
      }
      // the mail row: FIRE opens the mail address of the log-in reply, the menu its items
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage(SITE + "c=email&a=home");
      assertEquals("Inbox", SiteSteps.read(SiteSteps.page(), "title"));
      // reading it brings the count down
      SiteSteps.select("* bob: Hi");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage(SITE + "c=email&a=read");
      // Opening the mail marks it read, and the count drops back to 0 while the page is still
      // shown.
      AppHarness.waitUntil(5000, () -> AppHarness.get("listSize").equals(0));
      SiteSteps.closeTab();
      // After the tab closes, the mail row's menu items 225 and 79 must open these pages.
      opens(SITE + "c=email&a=home", "Inbox", 225);
      opens(SITE + "c=email&a=compose&v=midlet", "New mail", 79);

      // E-mail on bob (offline): the compose page addressed to him; the mail is sent
      SiteSteps.selectContact("bob");
      SiteSteps.fromContactList(271);
      SiteSteps.waitPage(SITE + "c=email&a=compose&v=midlet&to=bob");
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("To: bob Subject:"));
      SiteSteps.select("subject");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("Lunch");
      SiteSteps.select("Send");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Sent to bob."));

      // bob logs in again only to fetch his inbox page, where the sent mail is listed as "* alice:
      // Lunch".
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(922, 1, (byte) 0, 2, SITE + "c=email&a=home", 4, 0));
      String inbox = new String(bob.await(923).getBytesField((short) 4), "UTF-8");
      assertTrue(inbox, inbox.contains("* alice: Lunch"));
      bob.close();
   }
}
