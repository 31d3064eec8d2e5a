package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J63: on the site's My photos page, Upload a photo, Take a photo: the photo goes up, the result
 * page shows it, and My photos lists it.
 */
public class J63UploadPhotoTest {

   /** The photo shown on the page (an image item whose picture arrived), without its size query. */
   private static String photoUrl() throws Exception {
      // The first kind-5 item whose name contains "/img/p" is the uploaded photo. Any other
      // picture on the page is skipped.
      for (Object item : (Vector) SiteSteps.read(SiteSteps.page(), "items")) {
         String url = (String) SiteSteps.read(item, "name");
         if ((Integer) SiteSteps.read(item, "kind") == 5 && url.contains("/img/p")) {
            // Proves the picture arrived: the loader holds an image for this exact URL, size query
            // included.
            assertNotNull(SiteSteps.read(SiteSteps.call(SiteSteps.loader(), "getImage", url), "image"));
            // The URL must contain '?'. Without one, substring(0, -1) throws instead of failing
            // the assertion.
            return url.substring(0, url.indexOf('?'));
         }
      }
      throw new AssertionError("no photo on " + SiteSteps.words());
   }

   @Test
   public void theUploadedPhotoIsOnItsPageAndInMyPhotos() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.fromContactList(195);
      SiteSteps.waitPage("c=");
      SiteSteps.select("My photos");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("c=photo&a=home");
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("No photos yet."));
      SiteSteps.select("Upload a photo");
      AppHarness.press(AppHarness.FIRE);
      // Upload goes straight to the camera screen (title text 326), not to a file list.
      assertEquals(SiteSteps.text(326), SiteSteps.call(SiteSteps.menu(), "getTitle"));
      CameraSteps.takePhoto();
      AppHarness.softKey(AppHarness.LEFT_SOFT);

      // The result page's URL carries "a=uploaded". Waiting on it keeps the checks below off the
      // old page.
      SiteSteps.waitPage("a=uploaded");
      // the page shows the photo, and the wait box of the upload is gone
      AppHarness.waitUntil(5000, () -> (Boolean) SiteSteps.read(SiteSteps.page(), "ready"));
      assertNull(AppHarness.field("activeBox"));
      String photo = photoUrl();
      SiteSteps.select("My photos");
      AppHarness.press(AppHarness.FIRE);
      // My photos from the result page opens a URL carrying alice's username.
      SiteSteps.waitPage("username=alice");
      AppHarness.waitUntil(5000, () -> (Boolean) SiteSteps.read(SiteSteps.page(), "ready"));
      assertFalse(SiteSteps.words(), SiteSteps.words().contains("No photos yet."));
      // Both pages must show the same photo. The query is left out of the comparison, so only the
      // address has to match.
      assertEquals(photo, photoUrl());
   }
}
