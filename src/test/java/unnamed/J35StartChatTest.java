package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J35: alice picks Chat in the menu of bob (online) in her contact list: a chat tab with bob opens
 * at once (one network) and what she writes there reaches bob.
 */
public class J35StartChatTest {

   @Test
   public void chatWithAContactFromTheContactList() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Waits until bob's row type is no longer 99, the offline value in the other tests.
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);

      ChatSteps.chatWith("bob");
      assertEquals(1, SiteSteps.read(ChatSteps.chat(), "type"));
      ChatSteps.write("hi bob");
      // bob's 500 holds the sender in field 2 and the text in field 4.
      SettingsPacket got = bob.await(500);
      assertEquals("alice", got.getStringField((short) 2));
      assertEquals("hi bob", got.getStringField((short) 4));
      bob.close();
   }
}
