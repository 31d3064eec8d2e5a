package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J34: Browse, Change picture, Take a photo: the photo becomes the display picture; the app keeps
 * its path and a friend gets it with the contact. My photos there picks one from the gallery.
 */
public class J34DisplayPictureTest {

   @Test
   public void aPhotoBecomesTheDisplayPictureFriendsSee() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // with the camera busy, the notice is shown over the contact list, which stays usable
      javax.microedition.media.Player other = javax.microedition.media.Manager.createPlayer("capture://image");
      SiteSteps.fromContactList(190, 55, 130);
      assertEquals(1, ((java.util.Vector) AppHarness.field("overlays")).size());
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      assertEquals(10, AppHarness.state());
      // The camera is freed before the real photo is taken.
      other.close();

      SiteSteps.fromContactList(190, 55);
      CameraSteps.takePhoto();
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(10);

      // Read through the running app's class loader, so this is the profile the app itself uses.
      Object profile = AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.RmsStorage").getField("profile").get(null);
      // The upload ends some time after the list is back; wait for field 3 to change before
      // reading the path.
      AppHarness.waitUntil(5000, () -> String.valueOf(SiteSteps.call(profile, "getStringField", (short) 3)).startsWith("p"));
      String path = (String) SiteSteps.call(profile, "getStringField", (short) 3);
      // after the contact list of bob's login, alice again with the new picture
      SettingsPacket alice = bob.await(402);
      // Skip bob's 402s until one carries the new path in field 91.
      while (!path.equals(alice.getStringField((short) 91))) {
         alice = bob.await(402);
      }
      assertEquals("alice", alice.getStringField((short) 57));
      // the progress box of the upload is closed
      assertTrue(AppHarness.field("activeBox") == null);

      // or one from the site's gallery: Change picture, My photos, Use
      SiteSteps.fromContactList(190, 55, 131);
      SiteSteps.waitPage("c=photo&a=home");
      SiteSteps.select("Use");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitForState(10);
      String chosen = (String) SiteSteps.call(profile, "getStringField", (short) 3);
      // The gallery choice is a URL ending in /img/ and the uploaded path, so it is the same
      // photo.
      assertTrue(chosen, chosen.endsWith("/img/" + path));
      alice = bob.await(402);
      assertEquals(chosen, alice.getStringField((short) 91));
      bob.close();
   }
}
