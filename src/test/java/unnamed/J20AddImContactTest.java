package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * J20: with two IM services signed in, Tools > Add contact > Add IM contact: an empty username is
 * refused; the second service of the list and bob's account there (bob, the test, is signed in to
 * it) add an IM contact under Friends, shown online.
 */
public class J20AddImContactTest {

   @Test
   public void addAnImContactOnTheSecondService() throws Exception {
      AppHarness.startServer("src/test/resources/seed-im-contacts.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // bob signs in to both IM services; these packets differ only in 2 or 3, the two values the
      // rank check below expects.
      bob.send(AppHarness.Client.packet(206, 1, 2, 2, 1, 3, (byte) 0));
      bob.send(AppHarness.Client.packet(206, 1, 3, 2, 1, 3, (byte) 0));
      AppHarness.waitUntil(5000, () -> ContactRows.group("Friends") != null);
      ContactRows.fromList(188, 294);

      ContactRows.fromList(128, 12, 372);
      // This form waits for state 1, not the 57 of the username form.
      AppHarness.waitForState(1);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      ContactRows.answer("Username is required.", AppHarness.LEFT_SOFT);

      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      // FIRE moves the services list; wait until service() sees its second entry chosen before
      // reading which service that is.
      ContactRows.then(() -> service() != null);
      String service = service();
      // The test does not fix which service comes second, so bob's account name follows the
      // service found.
      String account = "MSN".equals(service) ? "bob_msn" : "bob_yahoo";
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText(account);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);

      // State 1 on the row is also awaited, as the class comment wants the contact shown online.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 10 && ContactRows.contact(account) != null
            && ContactRows.intValue(ContactRows.contact(account), "state") == 1);
      Object row = ContactRows.contact(account);
      assertEquals(1, ContactRows.intValue(row, "kind"));
      assertEquals("MSN".equals(service) ? 2 : 3, ContactRows.intValue(row, "rank"));
      assertEquals(ContactRows.intValue(ContactRows.group("Friends"), "parentId"), ContactRows.intValue(row, "parentId"));
      bob.close();
   }

   /** The service chosen in the form's IM accounts list once it is on its second entry, else null. */
   private static String service() throws Exception {
      // Only the IM accounts list with optionIndex 1 and selectable false counts; any other state
      // returns null, so the caller keeps polling.
      for (Object cell : (Vector) SiteSteps.read(AppHarness.field("form"), "items")) {
         if ("IM accounts".equals(SiteSteps.read(cell, "tooltip")) && (Integer) SiteSteps.read(cell, "kind") == 12
               && (Integer) SiteSteps.read(cell, "optionIndex") == 1 && !(Boolean) SiteSteps.read(cell, "selectable")) {
            // With optionIndex 1, the second child's label is the chosen service.
            return (String) SiteSteps.read(((Vector) SiteSteps.read(cell, "children")).elementAt(1), "label");
         }
      }
      return null;
   }
}
