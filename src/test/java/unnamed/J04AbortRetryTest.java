package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J04: abort or retry a connection. A gateway that takes the connection and never answers keeps
 * the progress box up; Cancel closes it and the app drops the connection; Connect again (the
 * gateway answering now) goes on. Logged in and cut off, Options offers the offline menu:
 * Synchronize connects and logs in again at once, without waiting for the next automatic try.
 */
public class J04AbortRetryTest {

   /**
    * Any value but Boolean.TRUE, null included, counts as not logged in.
    */
   static boolean loggedIn() throws Exception {
      return Boolean.TRUE.equals(AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.GatewayThread").getField("loggedIn").get(null));
   }

   @Test
   public void cancelAbortsThenConnectAndSynchronizeRetry() throws Exception {
      AccountSteps.startServer();
      Relay relay = new Relay(AppHarness.port);
      // The relay takes the connection but forwards nothing, so the hello goes unanswered and the
      // progress box stays up.
      relay.forward = false;
      AppHarness.startApp();
      AppHarness.waitForState(49);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(54);
      AccountSteps.tap(SiteSteps.text(189));
      AppHarness.waitForState(13);
      AccountSteps.fill(SiteSteps.text(285), "127.0.0.1");
      AccountSteps.fill(SiteSteps.text(233), String.valueOf(relay.port));
      AccountSteps.tap(SiteSteps.text(82));
      AppHarness.waitUntil(5000, () -> AppHarness.field("activeBox") != null);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Cancel must make the app close its own side of the connection, as the relay sees it.
      AppHarness.waitUntil(5000, () -> relay.closedByApp == 1);
      assertNull(AppHarness.field("activeBox"));
      assertEquals(13, AppHarness.state());

      // Forwarding again, so the same form connects on the second OK.
      relay.forward = true;
      AccountSteps.tap(SiteSteps.text(82));
      AppHarness.waitForState(43);
      AppHarness.login("alice", "secret1");

      relay.cut();
      AppHarness.waitUntil(5000, () -> AppHarness.field("bottomBox") != null);
      Object sender = AppHarness.field("gateway");
      // Reopen only once retryStage reaches 2, so the login that follows comes from Synchronize
      // and not from a try already under way.
      AppHarness.waitUntil(10000, () -> ((Integer) SiteSteps.read(sender, "retryStage")).intValue() >= 2);
      relay.reopen();
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Options while cut off must offer the offline menu; the labels are printed if it does not.
      assertTrue(SiteSteps.labels().toString(), SiteSteps.labels().contains(SiteSteps.text(121)));
      SiteSteps.pick(SiteSteps.text(242));
      // the next automatic try is 10 s after the failed one; Synchronize does not wait for it
      AppHarness.waitUntil(4000, () -> loggedIn());
   }
}
