package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J05: the server goes away without a word while logged in. The app shows its disconnected state
 * (the "Reconnecting..." strip, own presence offline) and tries again by itself; a failed try
 * (socket, then the HTTP gateway once, as a gateway URL is set from an earlier HTTP choice) does
 * not stop it: once the server is back the app connects and logs in again without a key pressed.
 */
public class J05ReconnectTest {

   /**
    * Reads a static field of the running app's GatewayThread, through the class loader that loaded
    * the canvas.
    */
   static Object gateway(String field) throws Exception {
      return AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.GatewayThread").getField(field).get(null);
   }

   @Test
   public void dropShowsDisconnectedAndReconnectsWhenTheServerIsBack() throws Exception {
      AccountSteps.startServer();
      Relay relay = new Relay(AppHarness.port);
      AppHarness.startApp();
      AppHarness.waitForState(49);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(54);
      // Choosing HTTP first, and answering its disconnection, leaves a gateway URL set, so the
      // reconnect tries include the HTTP gateway once.
      AccountSteps.tap(SiteSteps.text(148));
      ContactRows.answer(SiteSteps.text(102), AppHarness.LEFT_SOFT);
      AccountSteps.tap(SiteSteps.text(189));
      AppHarness.waitForState(13);
      AccountSteps.fill(SiteSteps.text(285), "127.0.0.1");
      AccountSteps.fill(SiteSteps.text(233), String.valueOf(relay.port));
      // Socket on the custom form, so the login itself runs through the relay.
      AccountSteps.tap(SiteSteps.text(306));
      AccountSteps.tap(SiteSteps.text(82));
      AppHarness.waitForState(43);
      AppHarness.login("alice", "secret1");

      relay.cut();
      AppHarness.waitUntil(5000, () -> AppHarness.field("bottomBox") != null);
      assertEquals(SiteSteps.text(265), SiteSteps.read(AppHarness.field("bottomBox"), "text"));
      // While cut off, the own presence drops to 99, the offline value.
      assertEquals(99, AppHarness.field("presence"));
      Object sender = AppHarness.field("gateway");
      // At least two failed stages before the server comes back, so the reconnect follows real
      // failures.
      AppHarness.waitUntil(10000, () -> ((Integer) SiteSteps.read(sender, "retryStage")).intValue() >= 2);

      relay.reopen();
      // Up to 20 s, as the next automatic try may still be waiting when the relay reopens.
      AppHarness.waitUntil(20000, () -> Boolean.TRUE.equals(gateway("loggedIn")));
      assertEquals(10, AppHarness.state());
      // Two logins at the server: the first by hand, the second by the reconnect with no key
      // pressed.
      assertEquals(2, AccountSteps.console().split("alice logged in").length - 1);
   }
}
