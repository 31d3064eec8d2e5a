/*
 * Runs the app through a loopback relay to the seeded server, then uses bob's row "flags" to check
 * Collapse, FIRE to expand, and hiding and showing offline contacts. It then leaves through the
 * text 121 entry, closes the relay and restarts the MIDlet, checking that the list comes back from
 * storage when no server can be reached. The relay thread accepts connections until the relay
 * socket is closed and hands each direction of a connection to its own pipe thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * J26: a group row collapses and expands (its menu and FIRE), offline contacts are hidden and shown
 * (Tools); the list is kept in the record stores: after logging out, the next start logs the same
 * user in again and shows the kept list even though the server cannot be reached (the app
 * reached it through a relay the test closes).
 */
public class J26OrganiseListTest {

   @Test
   public void collapseHideOfflineAndKeepTheListForTheNextLogIn() throws Exception {
      int server = AppHarness.startServer("src/test/resources/seed.txt");
      // Port 0 lets the system pick a free port; binding to loopback keeps the relay local to the
      // test.
      ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread accept = new Thread(() -> {
         try {
            // The loop ends only when accept throws, which happens once the relay is closed below.
            while (true) {
               Socket app = relay.accept();
               Socket to = new Socket("127.0.0.1", server);
               // One pipe per direction, so app-to-server and server-to-app bytes flow
               // independently.
               pipe(app.getInputStream(), to.getOutputStream());
               pipe(to.getInputStream(), app.getOutputStream());
            }
         } catch (Exception closed) {
            // the relay is gone
         }
      });
      accept.setDaemon(true);
      accept.start();
      // Must be set before startApp and connect so the app dials the relay, not the server port.
      AppHarness.port = relay.getLocalPort();
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.waitUntil(5000, () -> ContactRows.contact("bob") != null);
      Object bob = ContactRows.contact("bob");
      // A flags value of 0 is the baseline; the steps below expect it to become 1 and return to 0.
      assertEquals(0, ContactRows.intValue(bob, "flags"));

      ContactRows.select(ContactRows.group("Friends"));
      ContactRows.menu(AppHarness.LEFT_SOFT, "Collapse");
      SiteSteps.pick("Collapse");
      ContactRows.then(() -> ContactRows.intValue(bob, "flags") == 1);
      // The Friends row is still selected, so FIRE expands the group that Collapse folded.
      AppHarness.press(AppHarness.FIRE);
      ContactRows.then(() -> ContactRows.intValue(bob, "flags") == 0);

      ContactRows.menu(AppHarness.LEFT_SOFT, "Tools");
      SiteSteps.pick("Tools");
      ContactRows.then(() -> SiteSteps.labels().contains("Hide offline contacts"));
      SiteSteps.pick("Hide offline contacts");
      ContactRows.then(() -> ContactRows.intValue(bob, "flags") == 1);
      ContactRows.menu(AppHarness.LEFT_SOFT, "Tools");
      SiteSteps.pick("Tools");
      ContactRows.then(() -> SiteSteps.labels().contains("Show offline contacts"));
      SiteSteps.pick("Show offline contacts");
      ContactRows.then(() -> ContactRows.intValue(bob, "flags") == 0);

      ContactRows.menu(AppHarness.LEFT_SOFT, SiteSteps.text(121));
      SiteSteps.pick(SiteSteps.text(121));
      // The old canvas is kept so the waits can tell when a different screen has replaced it.
      Object first = AppHarness.canvas;
      AppHarness.waitUntil(10000, () -> AppHarness.current() != first);
      // Closed before the restart, so the new start cannot reach the server and can only show the
      // kept list.
      relay.close();
      Object host = org.microemu.MIDletBridge.getMicroEmulator();
      // Restarts the MIDlet through the emulator's initMIDlet(true), called by reflection.
      host.getClass().getMethod("initMIDlet", boolean.class).invoke(host, true);
      AppHarness.waitUntil(10000, () -> AppHarness.current() != null && AppHarness.current() != first
            && AppHarness.current().getClass().getName().equals("unnamed.BrowserCanvas"));
      // Later reads go through AppHarness.canvas, so it is pointed at the new instance before
      // waitForState.
      AppHarness.canvas = AppHarness.current();
      AppHarness.waitForState(10);
      assertNotNull(ContactRows.group("Friends"));
      assertEquals(0, ContactRows.intValue(ContactRows.contact("bob"), "flags"));
   }

   /**
    * Copies in to out on a daemon thread until read returns -1, then closes out; any exception
    * ends the copy without closing anything.
    */
   private static void pipe(InputStream in, OutputStream out) {
      Thread t = new Thread(() -> {
         byte[] buffer = new byte[4096];
         try {
            for (int n; (n = in.read(buffer)) > 0;) {
               out.write(buffer, 0, n);
               out.flush();
            }
            out.close();
         } catch (Exception closed) {
            // one side ended
         }
      });
      // Daemon threads do not keep the JVM running after the test.
      t.setDaemon(true);
      t.start();
   }
}
