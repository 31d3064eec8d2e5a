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

   /**
    * These key codes are negative, so they never equal a character code sent by type().
    */
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

   /**
    * Stays 0 until the server starts. It is also the once-per-JVM flag for both startServer and
    * AccountSteps.startServer.
    */
   public static int port;
   /**
    * Stays null until startApp. It then holds the canvas built by the host's class loader.
    */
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
         // Port 0 has the OS pick a free port. The probe is closed again so the server can bind
         // that port.
         ServerSocket probe = new ServerSocket(0);
         port = probe.getLocalPort();
         probe.close();
         Thread t = new Thread(() -> {
            try {
               // The server gets the port and, when one is given, the seed file as its arguments.
               stubs.server.Server.main(seedFile == null ? new String[]{String.valueOf(port)} : new String[]{String.valueOf(port), seedFile});
            } catch (Exception e) {
               e.printStackTrace();
            }
         }, "stubs-server");
         // A daemon thread, so the server never keeps the JVM alive after the tests.
         t.setDaemon(true);
         t.start();
         // Gives the server 300 ms to start listening before the first connection.
         Thread.sleep(300);
      }
      return port;
   }

   /** Host options for a phone with the stand-in camera and the host's JSR-75 file system. */
   public static final String[] CAMERA_AND_FILES = {"--impl", "stubs.camera.Camera", "--impl", "org.microemu.cldc.file.FileSystem"};

   /** Starts main.Main in the host (with extra host options, if any) and waits until its canvas is shown. */
   public static synchronized Displayable startApp(String... hostOptions) throws Exception {
      if (canvas == null) {
         // record stores in files, as in the window, under a fresh home of this JVM's own
         java.io.File home = java.nio.file.Files.createTempDirectory("midlet-home").toFile();
         // Must be set before the host starts so that the file record stores land under this home.
         System.setProperty("user.home", home.getPath());
         java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(hostOptions));
         // Extra host options come before the MIDlet class name.
         args.addAll(java.util.Arrays.asList("--rms", "file", "main.Main", "--propertiesjad", "messenger.jad"));
         Headless.main(args.toArray(new String[0]));
         // Compared by class name because the canvas class comes from the host's loader, so a
         // class literal from the test's loader would not match.
         waitUntil(10000, () -> current() != null && current().getClass().getName().equals("unnamed.BrowserCanvas"));
         canvas = current();
      }
      return canvas;
   }

   /**
    * The next start of the app: once main.Main has ended (log out, exit), starts it again in the
    * host with the same home, so it finds its record stores (account, options, connection).
    */
   public static synchronized Displayable restartApp() throws Exception {
      Displayable old = canvas;
      // First waits for the old canvas to leave the display, so the new start cannot be mistaken
      // for the old run.
      waitUntil(10000, () -> current() != old);
      // user.home is left as it is, so this run finds the record stores of the first one. The
      // extra host options are not passed again.
      Headless.main(new String[]{"--rms", "file", "main.Main", "--propertiesjad", "messenger.jad"});
      waitUntil(10000, () -> current() != null && current() != old && current().getClass().getName().equals("unnamed.BrowserCanvas"));
      canvas = current();
      return canvas;
   }

   /** A field of the canvas (static or not), read from the class the host loaded. */
   public static Object get(String field) throws Exception {
      // getField finds public fields only, inherited ones included. For a static field the canvas
      // argument is ignored.
      return canvas.getClass().getField(field).get(canvas);
   }

   /** Any field of the canvas, private ones too. */
   public static Object field(String name) throws Exception {
      java.lang.reflect.Field f = canvas.getClass().getDeclaredField(name);
      // Needed to read private fields.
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
      // The chat box confirms with submitCommand and every other box with okCommand. Calling
      // commandAction directly stands in for that soft key.
      Object ok = box == field("chatInputBox") ? field("submitCommand") : field("okCommand");
      SiteSteps.call(canvas, "commandAction", ok, box);
      // Gives the app 150 ms to take the text before the next key.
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
      // On the connection list (54), two DOWNs and FIRE open the third entry, which leads to state
      // 13.
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitForState(13);
      // These presses follow the row order of form 13: host, port, then three rows down to the row
      // that confirms. Moving a row breaks them.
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
      // Five DOWNs from the password row reach the row that logs in, following the row order of
      // form 15.
      for (int i = 0; i < 5; i++) {
         press(DOWN);
      }
      press(FIRE);
      // Login counts as done only once the list (10) shows with a dialog on top.
      waitUntil(10000, () -> state() == 10 && ((java.util.Vector) field("overlays")).size() > 0);
      // the server's welcome notice; its OK is the left soft key
      softKey(LEFT_SOFT);
      waitUntil(5000, () -> ((java.util.Vector) field("overlays")).isEmpty());
   }

   /**
    * A second account, logged in over a socket to the server: the test speaks the frames of
    * stubs/PROTOCOL.md with the app's own SettingsPacket. Frames that arrive are kept in order.
    */
   public static final class Client {
      private final java.net.Socket socket;
      /**
       * The reader thread adds to this list while await scans it; scanning still takes the list's
       * lock explicitly.
       */
      public final java.util.List<SettingsPacket> received = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

      public Client(String user, String password) throws Exception {
         socket = new java.net.Socket("127.0.0.1", port);
         Thread reader = new Thread(() -> {
            try {
               java.io.InputStream in = socket.getInputStream();
               // Reads frames until readFrom throws, which is how a closed socket ends this
               // thread.
               while (true) {
                  SettingsPacket p = new SettingsPacket();
                  p.readFrom(in);
                  received.add(p);
               }
            } catch (Throwable closed) {
               // the connection ended
            }
         }, "test-client-" + user);
         reader.setDaemon(true);
         reader.start();
         // Frame 2 must be answered before frame 200 is sent; await blocks on each reply, failing
         // after 10 s.
         send(packet(2, 1, "test", 4, (byte) 2));
         await(2);
         send(packet(200, 1, user, 2, password, 3, 1));
         await(201);
      }

      /** A frame: id, then field id and value pairs (String, Integer, Byte, Short or byte[]). */
      public static SettingsPacket packet(int id, Object... fields) {
         SettingsPacket p = new SettingsPacket((short) id);
         for (int i = 0; i < fields.length; i += 2) {
            // Field ids are given as Integer and narrowed to short.
            short f = (short) ((Integer) fields[i]).intValue();
            Object v = fields[i + 1];
            // Any value that is not a String, Integer, Byte or Short is cast to byte[], so any
            // other type throws ClassCastException.
            p.putField(v instanceof String ? new PacketField(f, (String) v) : v instanceof Integer ? new PacketField(f, ((Integer) v).intValue())
                  : v instanceof Byte ? new PacketField(f, ((Byte) v).byteValue()) : v instanceof Short ? new PacketField(f, ((Short) v).shortValue())
                  : new PacketField(f, (byte[]) v));
         }
         return p;
      }

      public void send(SettingsPacket p) throws Exception {
         // Locks the socket so that frames sent from two threads never interleave on the stream.
         synchronized (socket) {
            socket.getOutputStream().write(p.toBytes());
            socket.getOutputStream().flush();
         }
      }

      /** The first frame received with this id (taken from the list); fails after 10 s. */
      public SettingsPacket await(int id) throws Exception {
         long end = System.currentTimeMillis() + 10000;
         while (System.currentTimeMillis() < end) {
            synchronized (received) {
               for (SettingsPacket p : received) {
                  if (p.id == id) {
                     // Removing inside the for-each works only because the method returns right
                     // afterwards.
                     received.remove(p);
                     return p;
                  }
               }
            }
            // Polls every 50 ms until the deadline.
            Thread.sleep(50);
         }
         throw new AssertionError("no frame " + id + " for the test client");
      }

      public void close() throws Exception {
         socket.close();
      }
   }

   public static int state() throws Exception {
      return ((Integer) get("currentState")).intValue();
   }

   static Displayable current() {
      // MIDletBridge.getMIDletAccess() is null between runs of the app, and then this returns
      // null.
      DisplayAccess da = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
      return da == null ? null : da.getCurrent();
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key on whatever the display shows, as the host does. */
   public static void press(int keyCode) throws Exception {
      display().keyPressed(keyCode);
      // a key that ends the app leaves no display to release it on (read once: it may go any time)
      org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
      DisplayAccess after = access == null ? null : access.getDisplayAccess();
      if (after != null) {
         after.keyReleased(keyCode);
      }
      // Gives the host's thread 150 ms to act on the key.
      Thread.sleep(150);
   }

   /** Presses a soft key (LEFT_SOFT or RIGHT_SOFT) once the canvas has put a command on it. */
   public static void softKey(int keyCode) throws Exception {
      // softKeys slot 0 holds the left command and slot 1 the right.
      waitUntil(5000, () -> ((Object[]) field("softKeys"))[keyCode == LEFT_SOFT ? 0 : 1] != null);
      press(keyCode);
   }

   /** Types digits and letters as key codes (the canvas reads '0'..'9', '*', '#'). */
   public static void type(String keys) throws Exception {
      for (int i = 0; i < keys.length(); i++) {
         // A char is passed as its code, so '5' sends 53 and '*' sends 42.
         press(keys.charAt(i));
      }
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   /** Waits until the check holds; fails the test after the timeout. */
   public static void waitUntil(long millis, Check check) throws Exception {
      // the waits were measured on an idle machine; a busy CI machine gets three times as long
      long end = System.currentTimeMillis() + millis * 3;
      // With the factor of three, waitUntil(5000, ...) can take up to 15 s and waitUntil(10000,
      // ...) up to 30 s.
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
