package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J33: FIRE on the own title bar opens the status message box; the new message is kept, shown in
 * the title bar (profile field 4) and reaches the other account (the test) with alice's contact.
 */
public class J33StatusMessageTest {

   @Test
   public void setTheStatusMessageAndTheFriendSeesIt() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // bob's 416 marks the end of his log-in before alice changes her message.
      bob.await(416);
      assertEquals(0, ContactRows.selected());

      // Row 0 is the own title bar, selected at start.
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("Busy coding");
      AppHarness.waitForState(10);
      assertEquals("Busy coding", ContactRows.profile(4));
      SettingsPacket alice = bob.await(402);
      // Skip 402s until one is alice's with the new message.
      while (!"alice".equals(alice.getStringField((short) 57)) || !"Busy coding".equals(alice.getStringField((short) 2))) {
         alice = bob.await(402);
      }
      bob.close();
   }
}
