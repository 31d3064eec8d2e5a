package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * J61: in a chat, Send photo, Pick a file: the phone memory (the host's JSR-75 file system) is
 * browsed folder by folder showing only pictures; a picked picture can be dropped (Back) or sent,
 * and the other account gets that file.
 */
public class J61PickFileTest {

   private static Object panel() throws Exception {
      return AppHarness.field("filePicker");
   }

   /** Waits until the picker lists these entries (its status line gone). */
   private static void waitEntries(String... names) throws Exception {
      // A null label means no status line. Entries must match in order.
      AppHarness.waitUntil(5000, () -> SiteSteps.read(panel(), "label") == null
            && new Vector<>(Arrays.asList(names)).equals(SiteSteps.read(panel(), "entries")));
   }

   @Test
   public void aPictureFromPhoneMemoryReachesTheOtherAccount() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      // This folder is the c/ root of the host's JSR-75 file system.
      File pictures = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Pictures");
      pictures.mkdirs();
      File beach = new File(pictures, "beach.png");
      // A 200x150 picture whose bytes are compared with what bob receives.
      ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", beach);
      // A non-picture in the same folder, which the listing must leave out.
      Files.write(new File(pictures, "notes.txt").toPath(), "not a picture".getBytes());
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      SiteSteps.selectContact("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);

      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(292));
      SiteSteps.pick(SiteSteps.text(129));
      AppHarness.waitForState(47);
      // The root lists only c/.
      waitEntries("c/");
      AppHarness.press(AppHarness.FIRE);
      // ".." comes first and holds the cursor, so Down then FIRE enters Pictures.
      waitEntries("..", "Pictures/");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      // notes.txt is not listed, because only pictures are shown.
      waitEntries("..", "beach.png");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      // State 2 means a picture is picked, and the label shows its name.
      AppHarness.waitUntil(5000, () -> (Integer) SiteSteps.read(panel(), "state") == 2);
      assertEquals("beach.png", SiteSteps.read(panel(), "label"));
      // Back drops it: the folder again
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      // Back returns to the same listing.
      waitEntries("..", "beach.png");
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> (Integer) SiteSteps.read(panel(), "state") == 2);

      // Left soft sends the picture and returns to the chat.
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(6);
      SettingsPacket message = bob.await(500);
      assertEquals(2, message.getShortField((short) 6).intValue());
      // The received bytes equal the file's, so the picture is sent unchanged.
      assertArrayEquals(Files.readAllBytes(beach.toPath()), message.getBytesField((short) 5));
      bob.close();
   }
}
