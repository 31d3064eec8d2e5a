package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J52: alice adds an ICQ account from IM accounts, More services: the site's set-up page takes
 * the account name and password, and ICQ becomes a service she can sign in to.
 */
public class J52ImSetupTest {

   @Test
   public void setUpAnAccountOnItsSitePage() throws Exception {
      AppHarness.startServer("src/test/resources/seed-im.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // ICQ (service 5) starts not set up, so the later 1 can only come from this set-up.
      assertEquals(0, J51ImSignInTest.serviceState(5));
      J51ImSignInTest.imMenu(14, "ICQ");
      SiteSteps.waitPage("a=setup_im&im=5");

      SiteSteps.select("login");
      // Each field is selected and fired before its text is entered.
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("alice_icq");
      SiteSteps.select("password");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("secret");
      SiteSteps.select("Save");
      AppHarness.press(AppHarness.FIRE);
      // The page's confirmation and the state change arrive separately, so each has its own wait.
      AppHarness.waitUntil(10000, () -> SiteSteps.words().contains("Your ICQ account alice_icq is set up."));
      // the server's 301 makes ICQ a service to sign in to (a row of the IM accounts menu)
      AppHarness.waitUntil(5000, () -> J51ImSignInTest.serviceState(5) == 1);
   }
}
