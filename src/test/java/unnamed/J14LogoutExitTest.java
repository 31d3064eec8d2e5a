package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J14: exit and log out. Not logged in, Exit on the login form ends the app at once (nothing is
 * sent). Logged in, Options > Log out signs off at the server (a friend sees the account go
 * offline) and the app ends.
 */
public class J14LogoutExitTest {

   @Test
   public void exitEndsTheAppLogoutSignsOffFirst() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      // Right soft on the login form is Exit: wait until the canvas is no longer the current
      // display.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitUntil(5000, () -> AppHarness.current() != AppHarness.canvas);
      // Exiting while logged out must send nothing, so no [300] at the server.
      assertFalse(AccountSteps.console().contains("[300]"));

      AppHarness.restartApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Bob first sees alice at presence 1; after Log out he must see 99.
      assertEquals(1, bob.await(403).getIntField((short) 4).intValue());

      SiteSteps.fromContactList(121);
      // Log out ends the app only after signing off, so wait up to 10 s.
      AppHarness.waitUntil(10000, () -> AppHarness.current() != AppHarness.canvas);
      assertEquals(99, bob.await(403).getIntField((short) 4).intValue());
      bob.close();
   }
}
