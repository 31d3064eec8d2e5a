/*
 * Turns three preference choices off through the Settings menu and checks that each row then shows
 * the "off" text. It then selects bob's contact row and checks that no picture of his was fetched
 * into the app's static image cache. Next it reads, by reflection, the stored settings that the
 * next start loads, and checks three int fields. Last, it turns pictures back on and waits for
 * bob's picture to be fetched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** J66: the preferences (pictures, picture cache, animations) change the contact list and last across starts. */
public class J66PreferencesTest {

   /**
    * Any cache key whose text contains "u/bob" counts as bob's picture, so this does not check a
    * key's exact form.
    */
   private static boolean bobsPictureFetched() throws Exception {
      Hashtable cache = (Hashtable) AppHarness.canvas.getClass().getField("imageCache").get(null);
      for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
         if (keys.nextElement().toString().contains("u/bob")) {
            return true;
         }
      }
      return false;
   }

   private static String valueOf(String label) throws Exception {
      for (Object item : (Vector) SiteSteps.read(SiteSteps.menu(), "items")) {
         if (label.equals(SiteSteps.read(item, "label"))) {
            return (String) SiteSteps.read(item, "value");
         }
      }
      // The test fails here when no row has the label; it never returns null.
      throw new AssertionError("no " + label);
   }

   private static void closeMenus() throws Exception {
      // Each right soft key press closes one menu level, so nested menus need several presses.
      while (SiteSteps.menu() != null) {
         AppHarness.press(AppHarness.RIGHT_SOFT);
      }
   }

   @Test
   public void picturesOffHidesThePicturesOfTheListAndEveryChoiceIsKept() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      SiteSteps.fromContactList(288, 151);
      SiteSteps.pick(SiteSteps.text(240));
      SiteSteps.pick(SiteSteps.text(112));
      SiteSteps.pick(SiteSteps.text(416));
      String off = SiteSteps.text(147);
      assertEquals(off, valueOf(SiteSteps.text(240)));
      assertEquals(off, valueOf(SiteSteps.text(112)));
      assertEquals(off, valueOf(SiteSteps.text(416)));
      closeMenus();
      // bob's row, selected, shows no picture: none is fetched
      SiteSteps.selectContact("bob");
      // The pause gives the selected row time to start a fetch, so the false result covers the
      // first 1.5 seconds.
      Thread.sleep(1500);
      assertFalse(bobsPictureFetched());
      // the settings store the next start reads
      Method load = AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.RmsStorage").getDeclaredMethod("loadSettings");
      load.setAccessible(true);
      Object stored = load.invoke(null);
      Method intField = stored.getClass().getMethod("getIntField", short.class);
      assertEquals(1, intField.invoke(stored, (short) 18));
      assertEquals(0, intField.invoke(stored, (short) 11));
      assertEquals(0, intField.invoke(stored, (short) 25));
      // pictures on again: the selected row fetches and shows bob's picture
      SiteSteps.fromContactList(288, 151);
      SiteSteps.pick(SiteSteps.text(240));
      assertEquals(SiteSteps.text(293), valueOf(SiteSteps.text(240)));
      closeMenus();
      // The test passes only if bob's picture key turns up within 5000 ms.
      AppHarness.waitUntil(5000, J66PreferencesTest::bobsPictureFetched);
   }
}
