package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * J72: taps on the soft-key row, the on-screen d-pad (fullScreenFlags[1]), a change of screen size,
 * and the host's vibration on an incoming message.
 */
public class J72TouchTest {

   /**
    * The display of the running MIDlet. Pointer and size events go through it.
    */
   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** The host's screen takes a new size and tells the canvas. */
   private static void resize(int width, int height) throws Exception {
      ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
      // The canvas learns of the new size only through sizeChanged. The pause lets it lay out
      // again.
      display().sizeChanged();
      Thread.sleep(300);
   }

   /**
    * A press and release at the same point make one tap. The pause lets the app handle it before
    * the next check.
    */
   private static void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      display().pointerReleased(x, y);
      Thread.sleep(300);
   }

   private static int selected() throws Exception {
      return (Integer) SiteSteps.read(AppHarness.field("contactList"), "selectedIndex");
   }

   @Test
   public void softKeyRowDpadRotationAndVibration() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.login("alice", "secret1");
      // Read before turning, so the sideways size is (height, width).
      int width = AppHarness.canvas.getWidth(), height = AppHarness.canvas.getHeight();
      // turned sideways: the list takes the new width, and the soft-key row is at the new bottom
      resize(height, width);
      // The list width is the new screen width minus 4. Page content is the new width minus 8.
      assertEquals(height - 4, SiteSteps.read(AppHarness.field("contactList"), "viewWidth"));
      assertEquals(height - 8, AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.PageLoader").getField("contentWidth").get(null));
      // y = width - 2 is the new bottom row. x = 5 is the left soft key, which opens the menu. The
      // right soft key closes it.
      tap(5, width - 2);
      assertNotNull(SiteSteps.menu());
      tap(height - 5, width - 2);
      assertNull(SiteSteps.menu());
      // a touch phone: the on-screen d-pad, laid out when the screen turns back
      AppHarness.canvas.getClass().getClassLoader().loadClass("main.Main").getField("fullScreenFlags").set(null, new boolean[]{true, true});
      resize(width, height);
      Object pad = AppHarness.field("arrowNavigator");
      // x,y pairs. The pair at 6 and 7 is the button that moves the selection one row on. The tap
      // hits its centre.
      int[] at = (int[]) SiteSteps.read(pad, "positions");
      int size = (Integer) SiteSteps.read(pad, "imageSize");
      int before = selected();
      tap(at[6] + size / 2, at[7] + size / 2);
      assertEquals(before + 1, selected());
      // a message from bob: the app asks the host to vibrate
      Device host = DeviceFactory.getDevice();
      AtomicInteger vibrations = new AtomicInteger();
      // Wraps the host device to count vibrate calls. Every call, vibrate too, still goes to the
      // host.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (proxy, method, args) -> {
         if (method.getName().equals("vibrate")) {
            vibrations.incrementAndGet();
         }
         return method.invoke(host, args);
      }));
      bob.send(AppHarness.Client.packet(500, 1, (short) 1, 2, "alice", 3, -1, 4, "hi", 6, (short) 1));
      AppHarness.waitUntil(5000, () -> vibrations.get() > 0);
      // Restores the host device, so the wrapper does not stay in place after this test.
      DeviceFactory.setDevice(host);
      bob.close();
   }
}
