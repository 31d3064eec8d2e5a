/*
 * Checks Invite to chat from alice's chat with bob. With bob offline and no other contact online,
 * the invite gives only a notice. After bob and carol log in, carol is invited: bob's chat notes
 * it, carol receives the group id (packet 750), and a tab named "alice, bob, carol" opens. A
 * message goes from alice to both others, carol's reply shows in the group tab, * lists all three
 * members, and Leave chat closes the tab and sends bob a leave packet with the group id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J47: in the chat with bob, Invite to chat with no contact online gives its notice; with carol
 * online she is invited: the chat notes it, a group chat of the three opens, messages go both
 * ways there, * lists its members and Leave chat leaves it.
 */
public class J47GroupChatTest {

   @Test
   public void inviteAContactIntoAGroupChat() throws Exception {
      AppHarness.startServer("src/test/resources/seed-rooms.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);
      ChatSteps.chatWith("bob");
      Object bobChat = ChatSteps.chat();
      // Closing bob's client takes him offline. The wait for type 99 ensures the contact list
      // shows this before the invite is tried.
      bob.close();
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("bob"), "type") == 99);

      ChatSteps.chatMenu(16);
      // With no contact online, the menu item gives a notice instead of a list, and it is answered
      // with the left soft key.
      ContactRows.answer("None of your contacts", AppHarness.LEFT_SOFT);
      AppHarness.softKey(AppHarness.RIGHT_SOFT);

      bob = new AppHarness.Client("bob", "secret2");
      AppHarness.Client carol = new AppHarness.Client("carol", "secret3");
      // Both rows must leave type 99 before the invite, so that carol can be offered in the list.
      AppHarness.waitUntil(5000, () -> ContactRows.intValue(ContactRows.contact("carol"), "type") != 99
            && ContactRows.intValue(ContactRows.contact("bob"), "type") != 99);
      ChatSteps.chatMenu(16);
      ChatSteps.pickWhenShown("carol");
      ChatSteps.waitLine(bobChat, "carol was added to the chat.");
      // Field 1 of carol's 750 packet is the group id. It addresses her reply and is matched in
      // alice's leave packet.
      String group = carol.await(750).getStringField((short) 1);
      AppHarness.waitUntil(5000, () -> ChatSteps.chat("alice, bob, carol") != null);

      AppHarness.press('#');
      ChatSteps.pickWhenShown("alice, bob, carol");
      AppHarness.waitUntil(5000, () -> ChatSteps.chat() == ChatSteps.chat("alice, bob, carol"));
      Object groupChat = ChatSteps.chat();
      // Each of bob and carol gets a 702 packet with the text in field 8. Carol's copy carries 2
      // in field 4, the same value her reply puts in field 4.
      ChatSteps.write("hi both");
      assertEquals("hi both", bob.await(702).getStringField((short) 8));
      SettingsPacket got = carol.await(702);
      assertEquals("hi both", got.getStringField((short) 8));
      assertEquals(2, got.getIntField((short) 4).intValue());
      carol.send(AppHarness.Client.packet(702, 1, (short) 1, 2, group, 3, "hello you two", 4, 2, 6, (short) 1, 7, -1));
      ChatSteps.waitLine(groupChat, "carol: hello you two");

      AppHarness.press('*');
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() != null && SiteSteps.labels().contains("carol"));
      assertTrue(SiteSteps.labels().containsAll(java.util.Arrays.asList("alice", "bob")));
      // The right soft key closes the member list, and the wait confirms that no menu is left.
      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() == null);

      ChatSteps.chatMenu(75);
      AppHarness.waitUntil(5000, () -> ChatSteps.chat("alice, bob, carol") == null);
      SettingsPacket left = bob.await(703);
      // Bob may receive other 703 packets first, so they are skipped until field 3 holds 0. That
      // packet must then name the group and alice.
      while (left.getByteField((short) 3).intValue() != 0) {
         left = bob.await(703);
      }
      assertEquals(group, left.getStringField((short) 1));
      assertEquals("alice", left.getStringField((short) 2));
      bob.close();
      carol.close();
   }
}
