package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * J12: sign-in options over three starts of the app. Signed in invisible with the password
 * remembered and auto sign-in on (the form's defaults), the next start logs in by itself, still
 * invisible to friends. Remember password and auto sign-in turned off in the Settings menu, the
 * start after that shows the login form with the account but no password, and sends nothing.
 */
public class J12SignInOptionsTest {

   /**
    * Bob logs in as a separate client; his first 403 message carries alice's presence as a friend
    * receives it.
    */
   static int alicePresenceSeenByBob() throws Exception {
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      int presence = bob.await(403).getIntField((short) 4).intValue();
      bob.close();
      return presence;
   }

   static boolean loggedIn() throws Exception {
      return Boolean.TRUE.equals(AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.GatewayThread").getField("loggedIn").get(null));
   }

   /**
    * The value shown next to a menu item's label, or null when no item has that label.
    */
   static String menuValue(String label) throws Exception {
      for (Object item : (Vector) SiteSteps.read(SiteSteps.menu(), "items")) {
         if (label.equals(SiteSteps.read(item, "label"))) {
            return (String) SiteSteps.read(item, "value");
         }
      }
      return null;
   }

   /**
    * Close any open menus first, then log out from the contact list.
    */
   static void logOut() throws Exception {
      while (SiteSteps.menu() != null) {
         AppHarness.softKey(AppHarness.RIGHT_SOFT);
      }
      SiteSteps.fromContactList(121);
   }

   @Test
   public void invisibleAutoLoginNextStartThenNoPasswordKept() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      AccountSteps.fill(SiteSteps.text(328), "alice");
      AccountSteps.fill(SiteSteps.text(227), "secret1");
      // The one box changed from the form's defaults, the invisible sign-in; remember password and
      // auto sign-in keep their defaults.
      AccountSteps.tap(SiteSteps.text(184));
      AccountSteps.tap(SiteSteps.text(183));
      ContactRows.answer("Welcome, alice!", AppHarness.LEFT_SOFT);
      assertEquals(99, alicePresenceSeenByBob());
      logOut();

      // second start: no key pressed, the app signs in by itself, invisible again
      AppHarness.restartApp();
      // Up to 10 s for the sign-in with no key pressed; both the flag and the contact list must be
      // there.
      AppHarness.waitUntil(10000, () -> loggedIn() && AppHarness.state() == 10);
      assertEquals(99, alicePresenceSeenByBob());
      // Each pick toggles one of the two options; both must then read the same value.
      SiteSteps.fromContactList(288, 183);
      SiteSteps.pick(SiteSteps.text(252));
      assertEquals(SiteSteps.text(221), menuValue(SiteSteps.text(252)));
      SiteSteps.pick(SiteSteps.text(27));
      assertEquals(SiteSteps.text(221), menuValue(SiteSteps.text(27)));
      logOut();

      // third start: the login form, nothing filled in, and no login sent
      int logins = AccountSteps.console().split("alice logged in").length;
      AppHarness.restartApp();
      AppHarness.waitForState(15);
      assertNull(AccountSteps.value(SiteSteps.text(328)));
      assertNull(AccountSteps.value(SiteSteps.text(227)));
      // Two seconds for any automatic login to appear before asserting that none happened.
      Thread.sleep(2000);
      assertFalse(loggedIn());
      assertEquals(logins, AccountSteps.console().split("alice logged in").length);
   }
}
