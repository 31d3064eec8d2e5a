package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the replacement server on a free loopback port and the real MIDlet
 * (main.Main) in MicroEmulator without a window, presses keys through the host's display, and
 * reads the canvas. One app per JVM (Surefire forks a JVM per test class). The host loads the app's
 * classes through its own class loader (which also serves the app's resources), so the canvas is
 * read by reflection.
 */
public final class AppHarness {

   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

   public static int port;
   public static Displayable canvas;

   private AppHarness() {
   }

   /** Starts the replacement server on a free loopback port (once per JVM). */
   public static synchronized int startServer() throws Exception {
      if (port == 0) {
         ServerSocket probe = new ServerSocket(0);
         port = probe.getLocalPort();
         probe.close();
         Thread t = new Thread(() -> {
            try {
               stubs.server.Server.main(new String[]{String.valueOf(port)});
            } catch (Exception e) {
               e.printStackTrace();
            }
         }, "stubs-server");
         t.setDaemon(true);
         t.start();
         Thread.sleep(300);
      }
      return port;
   }

   /** Starts main.Main in the host and waits until its canvas is shown. */
   public static synchronized Displayable startApp() throws Exception {
      if (canvas == null) {
         Headless.main(new String[]{"main.Main", "--propertiesjad", "messenger.jad"});
         waitUntil(10000, () -> current() != null && current().getClass().getName().equals("unnamed.BrowserCanvas"));
         canvas = current();
      }
      return canvas;
   }

   /** A field of the canvas (static or not), read from the class the host loaded. */
   public static Object get(String field) throws Exception {
      return canvas.getClass().getField(field).get(canvas);
   }

   public static int state() throws Exception {
      return ((Integer) get("currentState")).intValue();
   }

   static Displayable current() {
      DisplayAccess da = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
      return da == null ? null : da.getCurrent();
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key on whatever the display shows, as the host does. */
   public static void press(int keyCode) throws Exception {
      display().keyPressed(keyCode);
      display().keyReleased(keyCode);
      Thread.sleep(150);
   }

   /** Types digits and letters as key codes (the canvas reads '0'..'9', '*', '#'). */
   public static void type(String keys) throws Exception {
      for (int i = 0; i < keys.length(); i++) {
         press(keys.charAt(i));
      }
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   /** Waits until the check holds; fails the test after the timeout. */
   public static void waitUntil(long millis, Check check) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; state " + state());
         }
         Thread.sleep(50);
      }
   }

   public static void waitForState(int state) throws Exception {
      waitUntil(10000, () -> state() == state);
   }

   /** Paints the canvas into a PNG, for looking at a screen while writing a test. */
   public static void screenshot(String file) throws Exception {
      int w = canvas.getWidth(), h = canvas.getHeight();
      Image img = Image.createImage(w, h);
      canvas.getClass().getMethod("addRedrawFlags", int.class).invoke(canvas, Integer.MAX_VALUE);
      canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas, img.getGraphics());
      int[] rgb = new int[w * h];
      img.getRGB(rgb, 0, w, 0, 0, w, h);
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, w, h, rgb, 0, w);
      ImageIO.write(out, "png", new File(file));
   }
}
