/*
 * Logs alice in against the seeded server, checks that four Account items open their credit pages,
 * then that Transfer credit on a selected contact puts that contact into the address.
 */
package unnamed;

import static unnamed.SiteSteps.SITE;
import static unnamed.SiteSteps.opens;

import org.junit.Test;

/** J16: the Account items and a contact's Transfer credit open the credit pages. */
public class J16CreditPagesTest {

   @Test
   public void accountItemsAndTransferToAContactOpenTheCreditPages() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      opens(SITE + "c=account&a=home&v=midlet", "Account", 190, 92, 69);
      opens(SITE + "c=account&a=get_history&v=midlet", "Credit history", 190, 92, 5);
      opens(SITE + "c=account&a=recharge_credit&v=midlet", "Top up", 190, 92, 36);
      opens(SITE + "c=account&v=midlet&a=transfer_credit", "Transfer credit", 190, 92, 313);
      // With bob selected first, the last call needs only 313 and expects recipient_username=bob
      // in the address.
      SiteSteps.selectContact("bob");
      opens(SITE + "c=account&v=midlet&a=transfer_credit&recipient_username=bob", "Transfer credit", 313);
   }
}
