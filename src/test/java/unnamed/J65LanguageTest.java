package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * J65: the language list comes from the server; a pack is downloaded, saved and used at the next
 * start. In Chinese the login form breaks a word wider than its line.
 */
public class J65LanguageTest {

   /**
    * The test seed plus a German and a Chinese pack on the server: the bundled pack with its code
    * and one label changed.
    */
   private static String seedWithGermanAndChinesePacks() throws Exception {
      // Fresh directory for the two pack files and the seed that lists them.
      File dir = Files.createTempDirectory("j65").toFile();
      // The bundled pack is read byte by byte until read() returns -1. The resource must exist, or
      // in is null.
      InputStream in = J65LanguageTest.class.getResourceAsStream("/en-US");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
         bytes.write(b);
      }
      // Only the first packet of the resource is used as the pack.
      SettingsPacket pack = SettingsPacket.parseAll(bytes.toByteArray())[0];
      pack.putField(new PacketField((short) 1, "de-DE"));
      pack.putField(new PacketField((short) 56, "Sprache"));
      Files.write(new File(dir, "de-DE.pack").toPath(), pack.toBytes());
      // The same packet is reused. Field 56 is set back, so only the code and the long label (252)
      // set the Chinese pack apart.
      pack.putField(new PacketField((short) 1, "zh-CN"));
      pack.putField(new PacketField((short) 56, "Language"));
      pack.putField(new PacketField((short) 252, LONG_WORD));
      Files.write(new File(dir, "zh-CN.pack").toPath(), pack.toBytes());
      File seed = new File(dir, "seed.txt");
      String base = new String(Files.readAllBytes(new File("src/test/resources/seed.txt").toPath()), "UTF-8");
      Files.write(seed.toPath(), (base + "language de-DE de-DE.pack Deutsch\nlanguage zh-CN zh-CN.pack Chinese\n").getBytes("UTF-8"));
      return seed.getPath();
   }

   /** A check box label of one word wider than the form. */
   private static final String LONG_WORD = "Rememberthepasswordonthisphone";

   /**
    * Public methods with one int parameter only.
    */
   private static Object invoke(Object target, String method, int arg) throws Exception {
      return target.getClass().getMethod(method, int.class).invoke(target, arg);
   }

   @Test
   public void theServersListOffersAPackThatIsUsedNowAndAtTheNextStart() throws Exception {
      AppHarness.startServer(seedWithGermanAndChinesePacks());
      AppHarness.startApp();
      AppHarness.connect();
      // welcome screen: Login, Register, Language
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> !((Vector) AppHarness.field("dialogStack")).isEmpty());
      Object menu = ((Vector) AppHarness.field("dialogStack")).lastElement();
      // The server's list has 3 rows, with Deutsch at row 1.
      assertEquals(3, menu.getClass().getMethod("count").invoke(menu));
      assertEquals("Deutsch", invoke(menu, "labelAt", 1));
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      // "Switch to Deutsch?" -> Accept
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // The new pack rebuilds the welcome form, and the confirmation closes.
      AppHarness.waitUntil(5000, () -> AppHarness.get("form") != null && ((Vector) AppHarness.field("dialogStack")).isEmpty());
      Thread.sleep(300);
      Object form = AppHarness.get("form");
      // the last button of the rebuilt welcome form
      assertEquals("Sprache", invoke(form, "labelAt", ((Vector) form.getClass().getField("items").get(form)).size() - 1));
      // the next start loads the saved pack
      Object next = AppHarness.canvas.getClass().getMethod("loadProfileRecord", boolean.class).invoke(null, false);
      assertEquals("Sprache", next.getClass().getMethod("getStringField", short.class).invoke(next, (short) 56));

      // in Chinese, the login form breaks a check box's word that is wider than the line
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> !((Vector) AppHarness.field("dialogStack")).isEmpty());
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Compared with the German form, so only the rebuilt Chinese form ends the wait.
      AppHarness.waitUntil(5000, () -> AppHarness.get("form") != form && ((Vector) AppHarness.field("dialogStack")).isEmpty());
      // Two UPs go back from Language to Login.
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.UP);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitForState(15);
      Object login = AppHarness.get("form");
      StringBuilder label = new StringBuilder();
      int pieces = 0;
      Vector rows = (Vector) login.getClass().getField("items").get(login);
      // Joins labels starting at the first that is a prefix of the word, until its 30 characters
      // are collected. The pieces must be consecutive rows.
      for (int i = 0; i < rows.size() && label.length() < LONG_WORD.length(); i++) {
         String text = (String) invoke(login, "labelAt", i);
         if (text != null && (label.length() > 0 || LONG_WORD.startsWith(text))) {
            label.append(text);
            pieces++;
         }
      }
      assertEquals(LONG_WORD, label.toString());
      // More than one piece means the word was broken across lines, not shown whole.
      assertTrue(pieces > 1);
   }
}
