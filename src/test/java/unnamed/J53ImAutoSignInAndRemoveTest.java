package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * J53: auto sign-in is per service (MSN turned off, Yahoo left on): when the app logs in again
 * after the connection dropped, only Yahoo signs in. Then the Yahoo account is removed (906,
 * field 30) after the confirmation, and the server no longer offers it.
 */
public class J53ImAutoSignInAndRemoveTest {

   @Test
   public void autoSignInPerServiceThenRemoveAnAccount() throws Exception {
      AppHarness.startServer("src/test/resources/seed-im.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");

      J51ImSignInTest.imMenu("MSN");
      // Text 27 is the Auto sign-in row. MSN starts at text 223, and picking the row turns it to
      // text 221.
      assertEquals(SiteSteps.text(223), autoSignInShown());
      SiteSteps.pick(SiteSteps.text(27));
      assertEquals(SiteSteps.text(221), autoSignInShown());
      // Menus are closed so the next imMenu starts from no open menu.
      closeMenus();
      J51ImSignInTest.imMenu("Yahoo");
      assertEquals(SiteSteps.text(223), autoSignInShown());
      closeMenus();

      // the connection drops (no answer in time); the app connects and logs in again by itself
      SiteSteps.call(SiteSteps.read(AppHarness.field("gateway"), "link"), "onResponseTimeout");
      // Yahoo reaching 2 shows that the automatic log-in and its auto sign-in are done.
      AppHarness.waitUntil(20000, () -> J51ImSignInTest.serviceState(3) == 2);
      // The extra second gives MSN time to sign in if it were going to, so the check that it stays
      // at 1 means something.
      Thread.sleep(1000);
      assertEquals(1, J51ImSignInTest.serviceState(2));

      J51ImSignInTest.imMenu("Yahoo", 255);
      AppHarness.waitUntil(5000, () -> J49ServerNoticeTest.dialogText() != null);
      assertEquals("Remove your Yahoo account?", J49ServerNoticeTest.dialogText());
      J49ServerNoticeTest.leftSoftKey("okCommand");
      // Removal shows as Yahoo falling back to 0, not set up.
      AppHarness.waitUntil(5000, () -> J51ImSignInTest.serviceState(3) == 0);
      J51ImSignInTest.imMenu(14);
      // After removal Yahoo is listed again under More services (text 14) as a service to set up.
      assertEquals(true, SiteSteps.labels().contains("Yahoo"));
   }

   /** The value the open service menu shows next to Auto sign-in. */
   private static String autoSignInShown() throws Exception {
      // The row is found by its label, not by position.
      for (Object item : (Vector) SiteSteps.read(SiteSteps.menu(), "items")) {
         if (SiteSteps.text(27).equals(SiteSteps.read(item, "label"))) {
            return (String) SiteSteps.read(item, "value");
         }
      }
      throw new AssertionError("no " + SiteSteps.text(27) + " in " + SiteSteps.labels());
   }

   /**
    * Presses Right soft at most five times, once per open level. The assertion catches a menu that
    * would not close.
    */
   private static void closeMenus() throws Exception {
      for (int i = 0; i < 5 && SiteSteps.menu() != null; i++) {
         AppHarness.softKey(AppHarness.RIGHT_SOFT);
      }
      assertEquals(null, SiteSteps.menu());
   }
}
