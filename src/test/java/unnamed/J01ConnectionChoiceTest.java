package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J01: choose how to connect (state 54). On the first run Socket has no gateway yet and reports
 * the disconnection; after the custom gateway is set up (J02), the login form's "Connection
 * settings" link leads back here and Socket connects to it again (a new hello at the server);
 * HTTP tries the service's own gateway, which is gone, and reports the disconnection.
 */
public class J01ConnectionChoiceTest {

   /**
    * Split leaves one more piece than there are separators, so no hello gives 0 and two hellos
    * give 2.
    */
   static int hellos() {
      return AccountSteps.console().split(" hello: ").length - 1;
   }

   @Test
   public void socketUsesTheGatewaySetUpHttpTheServicesOwn() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.waitForState(49);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(306));
      ContactRows.answer(SiteSteps.text(102), AppHarness.LEFT_SOFT);
      // No hello yet: this first choice has no gateway to reach, and answering its dialog leaves
      // the app on the connection choice.
      assertEquals(0, hellos());
      assertEquals(54, AppHarness.state());

      AccountSteps.tap(SiteSteps.text(189));
      AppHarness.waitForState(13);
      AccountSteps.fill(SiteSteps.text(285), "127.0.0.1");
      AccountSteps.fill(SiteSteps.text(233), String.valueOf(AppHarness.port));
      AccountSteps.tap(SiteSteps.text(82));
      AppHarness.waitForState(43);
      // Exactly one hello once the custom gateway entered on state 13 connects.
      assertEquals(1, hellos());

      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      AccountSteps.tap(SiteSteps.text(86));
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(306));
      AppHarness.waitForState(43);
      // Back through the login form's link, the same choice connects again, so a second hello.
      assertEquals(2, hellos());

      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      AccountSteps.tap(SiteSteps.text(86));
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(148));
      ContactRows.answer(SiteSteps.text(102), AppHarness.LEFT_SOFT);
      // Still 2: this choice never reached the test server.
      assertEquals(2, hellos());
      // Read through the class loader that loaded the app's canvas, so this is the running app's
      // static field.
      assertEquals("http://gateway.messenger.example/", AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.GatewayThread").getField("gatewayUrl").get(null));
   }
}
