package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J37: in the chat with bob, blank text is not sent; a message is shown as alice's and reaches
 * bob; bob's answer comes back into the same chat tab.
 */
public class J37SendMessageTest {

   @Test
   public void sendAMessageAndGetTheAnswerInTheSameWindow() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Wait until bob's row leaves type 99, the value it goes back to once he logs off, before
      // the chat opens.
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);
      ChatSteps.chatWith("bob");
      Object chat = ChatSteps.chat();
      int tabs = ChatSteps.bindings().size();

      ChatSteps.write("   ");
      // There is nothing to wait on, so the pause gives a wrongly sent message time to show up.
      Thread.sleep(1000);
      assertTrue(ChatSteps.lines(chat).isEmpty());
      // No message may reach bob either.
      assertFalse(bob.received.stream().anyMatch(p -> p.id == 500));

      ChatSteps.write("how are you?");
      assertEquals("how are you?", bob.await(500).getStringField((short) 4));
      assertEquals("alice: how are you?", ChatSteps.lines(chat).lastElement());

      // bob's answer is addressed to alice; it must land in the open tab rather than a new one.
      bob.send(AppHarness.Client.packet(500, 1, (short) 1, 2, "alice", 3, -1, 4, "fine", 6, (short) 1, 7, -1));
      ChatSteps.waitLine(chat, "bob: fine");
      assertSame(chat, ChatSteps.chat());
      assertEquals(tabs, ChatSteps.bindings().size());
      bob.close();
   }
}
