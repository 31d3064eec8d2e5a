/*
 * Opens a chat with bob and then the Lobby, moves between the two tabs with LEFT, RIGHT and the #
 * list, fills bob's chat with 40 lines to check the scroll keys through its "top" field, and
 * finally closes bob's tab from the chat menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J40: with a chat with bob and the room Lobby open, LEFT and RIGHT go through the tabs and # lists
 * them to pick one; 1, 3, 9 and 7 scroll bob's chat (top, page up, page down, end); Leave chat
 * closes that tab.
 */
public class J40ChatWindowsTest {

   @Test
   public void switchScrollAndCloseChatWindows() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);
      ChatSteps.chatWith("bob");
      Object bobChat = ChatSteps.chat();
      ChatSteps.joinLobby();
      Object lobby = ChatSteps.chat();
      // The Lobby was joined last, so it is the current tab. LEFT must go to index tab - 1, and
      // RIGHT must come back to the same Lobby object.
      int tab = ChatSteps.current();

      AppHarness.press(AppHarness.LEFT);
      assertEquals(tab - 1, ChatSteps.current());
      AppHarness.press(AppHarness.RIGHT);
      assertSame(lobby, ChatSteps.chat());

      AppHarness.press('#');
      ChatSteps.pickWhenShown("bob");
      AppHarness.waitUntil(5000, () -> ChatSteps.chat() == bobChat);

      for (int i = 1; i <= 40; i++) {
         bob.send(AppHarness.Client.packet(500, 1, (short) 1, 2, "alice", 3, -1, 4, "line " + i, 6, (short) 1, 7, -1));
      }
      ChatSteps.waitLine(bobChat, "bob: line 40");
      int end = (Integer) SiteSteps.read(bobChat, "top");
      assertTrue(end > 0);
      // '1' sets top to 0. '9' then pages down to a value strictly between 0 and end. '7' returns
      // to exactly end, and '3' pages up below it.
      AppHarness.press('1');
      assertEquals(0, SiteSteps.read(bobChat, "top"));
      AppHarness.press('9');
      int page = (Integer) SiteSteps.read(bobChat, "top");
      assertTrue(page > 0 && page < end);
      AppHarness.press('7');
      assertEquals(end, SiteSteps.read(bobChat, "top"));
      AppHarness.press('3');
      assertTrue((Integer) SiteSteps.read(bobChat, "top") < end);

      int tabs = ChatSteps.bindings().size();
      // The tab count is read first, so the wait can check that Leave chat (entry 75) removed
      // exactly one tab.
      ChatSteps.chatMenu(75);
      AppHarness.waitUntil(5000, () -> ChatSteps.bindings().size() == tabs - 1);
      assertNull(ChatSteps.chat("bob"));
      bob.close();
   }
}
