/*
 * Checks that alice can open the emoticon picker from the chat text box, wait for every picker
 * image to load from the server, step RIGHT to "(h)", pick it with the left soft key so it is
 * appended to her text, and send it to bob. Bob's answer ending in ":)" must then be stored as a
 * chat line whose last token is an ImageSet. Every step reads and drives the same running app
 * through AppHarness and SiteSteps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J38: the Emoticons command of the chat text box opens the picker; the emoticon images the app
 * lacks come from the server; the picked one is attached to the text and sent. An emoticon in
 * bob's answer is then drawn as its image.
 */
public class J38EmoticonsTest {

   @Test
   public void pickAnEmoticonWhileTyping() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);
      ChatSteps.chatWith("bob");
      Object chat = ChatSteps.chat();

      // FIRE opens the chat's text box, and setString then fills it directly, so no typing is
      // needed.
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.call(AppHarness.field("chatInputBox"), "setString", "love");
      ChatSteps.boxCommand("emoticonsCommand");
      AppHarness.waitForState(7);
      Object picker = AppHarness.field("emoticonPicker");
      Vector icons = (Vector) SiteSteps.read(picker, "entries");
      // An entry's image stays null until it is fetched. The size check is needed because an empty
      // list would pass the loop.
      AppHarness.waitUntil(10000, () -> {
         for (Object icon : icons) {
            if (SiteSteps.read(icon, "image") == null) {
               return false;
            }
         }
         return icons.size() > 0;
      });
      // At most icons.size() RIGHT presses are made. Each press waits for the picker text to
      // change, so the next "(h)" check never reads a stale value.
      for (int i = 0; i < icons.size() && !"(h)".equals(SiteSteps.call(picker, "getText")); i++) {
         Object before = SiteSteps.call(picker, "getText");
         AppHarness.press(AppHarness.RIGHT);
         AppHarness.waitUntil(3000, () -> !before.equals(SiteSteps.call(picker, "getText")));
      }
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitUntil(5000, () -> AppHarness.current() == AppHarness.field("chatInputBox"));
      // The pick adds "(h)" and a space after "love", but bob's field 4 arrives as "love(h)"
      // without the trailing space.
      assertEquals("love(h) ", ChatSteps.boxText());
      AppHarness.enterText(ChatSteps.boxText());
      assertEquals("love(h)", bob.await(500).getStringField((short) 4));

      bob.send(AppHarness.Client.packet(500, 1, (short) 1, 2, "alice", 3, -1, 4, "me too :)", 6, (short) 1, 7, -1));
      ChatSteps.waitLine(chat, "bob: me too :)");
      Vector lines = (Vector) SiteSteps.read(chat, "lines");
      // Each chat line is an Object[] whose element 1 is its token Vector, and ":)" ends the text,
      // so it is the last token.
      Vector tokens = (Vector) ((Object[]) lines.lastElement())[1];
      assertTrue("the emoticon is an image", tokens.lastElement().getClass().getName().equals("unnamed.ImageSet"));
      bob.close();
   }
}
