package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * J64: the camera test tries every photo size (progress in %), stores which ones work, and only
 * those can be chosen; the chosen size is the size of the photos taken.
 */
public class J64CameraSizeTest {

   /**
    * The record values read below follow this order: value 1 is 120x160 ... value 8 is 640x480.
    */
   private static final String[] SIZES = {"120x160", "240x320", "288x352", "480x640", "160x120", "320x240", "352x288", "640x480"};

   /** "size:state" of the resolution menu's rows (state 1 can be chosen, 2 is greyed), "*" marks the choice. */
   private static String rows() throws Exception {
      // Example output: "Auto:1* 120x160:2 ..." for an untested camera, where the first row is
      // text 49.
      StringBuilder b = new StringBuilder();
      for (Object item : (Vector) SiteSteps.read(SiteSteps.menu(), "items")) {
         Object mark = SiteSteps.read(item, "value");
         b.append(SiteSteps.read(item, "label")).append(':').append(SiteSteps.read(item, "state")).append(mark == null ? "" : mark).append(' ');
      }
      return b.toString().trim();
   }

   @Test
   public void theTestStoresTheWorkingSizesAndTheChosenOneIsUsed() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.fromContactList(288, 48, 50);
      // Before any test, only the first row (text 49) can be chosen and is marked. Every size is
      // greyed (2).
      String untested = SiteSteps.text(49) + ":1* ";
      for (String size : SIZES) {
         untested += size + ":2 ";
      }
      assertEquals(untested.trim(), rows());
      // Leaves the resolution menu so the test item (text 51) can be picked from the menu below
      // it.
      AppHarness.press(AppHarness.RIGHT_SOFT);

      // the test: a progress box in %, until every size was tried
      Set<String> progress = new LinkedHashSet<>();
      SiteSteps.pick(SiteSteps.text(51));
      // Polls until the box closes. Each distinct progress text is kept once, in the order seen.
      AppHarness.waitUntil(10000, () -> {
         Object box = AppHarness.field("activeBox");
         if (box != null) {
            progress.add((String) SiteSteps.read(box, "text"));
         }
         return box == null;
      });
      // Text 80 has a "%s" slot, filled here with "10%". Text 238 is followed directly by "50%".
      assertTrue(progress.toString(), progress.contains(SiteSteps.text(80).replace("%s", "10%")));
      assertTrue(progress.toString(), progress.contains(SiteSteps.text(238) + "50%"));
      // the stand-in's sensor is 352x288: the two larger sizes fail, in stores "20" and "24"
      Method stored = AppHarness.canvas.getClass().getDeclaredMethod("loadRecordValue", int.class);
      stored.setAccessible(true);
      StringBuilder passed = new StringBuilder();
      for (int i = 1; i <= 8; i++) {
         passed.append(stored.invoke(null, i));
      }
      // Values 4 and 8 (480x640 and 640x480) failed. Every other size passed.
      assertEquals("11101110", passed.toString());

      SiteSteps.pick(SiteSteps.text(50));
      // Only the sizes that passed (state 1) can now be chosen. The untested first row stays
      // chosen.
      assertEquals(SiteSteps.text(49) + ":1* 120x160:1 240x320:1 288x352:1 480x640:2 160x120:1 320x240:1 352x288:1 640x480:2", rows());
      SiteSteps.pick("320x240");
      SiteSteps.pick(SiteSteps.text(50));
      assertTrue(rows(), rows().contains("320x240:1*"));
      // Closes every menu, however deep, so the contact list receives the next keys.
      while (SiteSteps.menu() != null) {
         AppHarness.press(AppHarness.RIGHT_SOFT);
      }

      // a photo taken now has the chosen size
      SiteSteps.fromContactList(190, 55);
      // A new photo has the size just chosen, not the sensor's 352x288.
      assertEquals("320x240", CameraSteps.size(CameraSteps.takePhoto()));
   }
}
