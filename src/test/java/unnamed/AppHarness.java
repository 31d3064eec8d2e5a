package unnamed;

import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;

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
      return startServer(null);
   }

   /** As startServer(), with the server's data seeded from a file (see stubs/server/README.md). */
   public static synchronized int startServer(String seedFile) throws Exception {
      if (port == 0) {
         ServerSocket probe = new ServerSocket(0);
         port = probe.getLocalPort();
         probe.close();
         Thread t = new Thread(() -> {
            try {
               stubs.server.Server.main(seedFile == null ? new String[]{String.valueOf(port)} : new String[]{String.valueOf(port), seedFile});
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
         // record stores in files, as in the window, under a fresh home of this JVM's own
         java.io.File home = java.nio.file.Files.createTempDirectory("midlet-home").toFile();
         System.setProperty("user.home", home.getPath());
         Headless.main(new String[]{"--rms", "file", "main.Main", "--propertiesjad", "messenger.jad"});
         waitUntil(10000, () -> current() != null && current().getClass().getName().equals("unnamed.BrowserCanvas"));
         canvas = current();
      }
      return canvas;
   }

   /** A field of the canvas (static or not), read from the class the host loaded. */
   public static Object get(String field) throws Exception {
      return canvas.getClass().getField(field).get(canvas);
   }

   /** Any field of the canvas, private ones too. */
   public static Object field(String name) throws Exception {
      java.lang.reflect.Field f = canvas.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(canvas);
   }

   /**
    * Writes text into the text box on screen and confirms it with the box's OK soft key (the
    * command the canvas put there), as a user does.
    */
   public static void enterText(String text) throws Exception {
      waitUntil(5000, () -> current() instanceof javax.microedition.lcdui.TextBox);
      javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) current();
      box.setString(text);
      Object ok = box == field("chatInputBox") ? field("submitCommand") : field("clearCommand");
      canvas.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class, Displayable.class).invoke(canvas, ok, box);
      Thread.sleep(150);
   }

   /**
    * First run up to the welcome screen (state 43): the intro's OK, then the custom connection
    * (state 13) with host 127.0.0.1 and the server's port over a socket.
    */
   public static void connect() throws Exception {
      waitForState(49);
      softKey(LEFT_SOFT);
      waitForState(54);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitForState(13);
      press(FIRE);
      enterText("127.0.0.1");
      press(DOWN);
      press(FIRE);
      enterText(String.valueOf(port));
      press(DOWN);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitForState(43);
   }

   /** From the welcome screen: Login, the form (state 15), then the contact list (state 10). */
   public static void login(String user, String password) throws Exception {
      press(FIRE);
      waitForState(15);
      press(FIRE);
      enterText(user);
      press(DOWN);
      press(FIRE);
      enterText(password);
      for (int i = 0; i < 5; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitUntil(10000, () -> state() == 10 && ((java.util.Vector) field("errorItems")).size() > 0);
      // the server's welcome notice; its OK is the left soft key
      softKey(LEFT_SOFT);
      waitUntil(5000, () -> ((java.util.Vector) field("errorItems")).isEmpty());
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

   /** Presses a soft key (LEFT_SOFT or RIGHT_SOFT) once the canvas has put a command on it. */
   public static void softKey(int keyCode) throws Exception {
      waitUntil(5000, () -> ((Object[]) field("softKeys"))[keyCode == LEFT_SOFT ? 0 : 1] != null);
      press(keyCode);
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
}
