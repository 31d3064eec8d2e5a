package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** J67: clearing the cached emoticons (after a confirmation) empties them; the picker fetches them again. */
public class J67ClearEmoticonsTest {

   private static int emoticons() throws Exception {
      return ((Hashtable) SiteSteps.read(AppHarness.canvas, "emoticonTable")).size();
   }

   /** In the chat with bob: the chat box, its Emoticons command opens the picker (state 7), which fetches the server's 8. */
   private static void openPickerAndWaitForEmoticons() throws Exception {
      // FIRE on the chat opens the chat box. The Emoticons command is fired on the canvas directly
      // rather than through a key.
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> AppHarness.current() == AppHarness.field("chatInputBox"));
      SiteSteps.call(AppHarness.canvas, "commandAction", AppHarness.field("emoticonsCommand"), AppHarness.current());
      AppHarness.waitForState(7);
      // Waits until all 8 have arrived. A partly filled table would make the counts below wrong.
      AppHarness.waitUntil(5000, () -> emoticons() == 8);
   }

   /** Options > More > Settings menu > Clear emoticons: the question is shown. */
   private static void askToClear() throws Exception {
      // The question must be on screen (overlay, screen 61) before a soft key answers it.
      SiteSteps.fromContactList(373, 288, 71);
      AppHarness.waitUntil(5000, () -> !((Vector) AppHarness.field("overlays")).isEmpty());
      assertEquals(61, AppHarness.get("currentScreen"));
   }

   @Test
   public void clearedEmoticonsAreFetchedAgainByThePicker() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      // bob connects before alice logs in, so his row offers the chat.
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.login("alice", "secret1");
      SiteSteps.selectContact("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);
      openPickerAndWaitForEmoticons();
      // Exit the picker, Back from the chat box
      AppHarness.press(AppHarness.RIGHT_SOFT);
      // Cancel is fired directly, like the Emoticons command. The wait ends when the canvas is
      // current again.
      SiteSteps.call(AppHarness.canvas, "commandAction", AppHarness.field("cancelCommand"), AppHarness.current());
      AppHarness.waitUntil(5000, () -> AppHarness.current() == AppHarness.canvas);
      // declined: nothing is removed
      askToClear();
      // The right soft key declines. The question closes and all 8 emoticons stay.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      assertTrue(((Vector) AppHarness.field("overlays")).isEmpty());
      assertEquals(8, emoticons());
      // accepted: "Please wait..." until they are gone
      askToClear();
      // The left soft key accepts. The wait box and the question must both be gone before the
      // table is counted.
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitUntil(5000, () -> AppHarness.field("activeBox") == null && ((Vector) AppHarness.field("overlays")).isEmpty());
      assertEquals(0, emoticons());
      // The picker refills an empty table from the server to 8 again.
      openPickerAndWaitForEmoticons();
      bob.close();
   }
}
