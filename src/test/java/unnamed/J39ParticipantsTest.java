package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J39: in a room, the Insert name command of the chat text box lists the participants and puts
 * the picked name into the text; the key * lists them too, and a name there opens its profile.
 */
public class J39ParticipantsTest {

   @Test
   public void insertAParticipantsNameAndListThem() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      bob.send(AppHarness.Client.packet(700, 1, "Lobby", 2, (byte) 0));
      bob.await(700);
      ChatSteps.joinLobby();

      AppHarness.press(AppHarness.FIRE);
      SiteSteps.call(AppHarness.field("chatInputBox"), "setString", "hello");
      ChatSteps.boxCommand("insertCommand");
      // The picked name is appended after a space, so "hello" becomes "hello bob".
      ChatSteps.pickWhenShown("bob");
      AppHarness.waitUntil(5000, () -> AppHarness.current() == AppHarness.field("chatInputBox"));
      assertEquals("hello bob", ChatSteps.boxText());
      AppHarness.enterText(ChatSteps.boxText());
      // In a room bob gets the text in field 8 of a 702 packet, not in field 4 of a 500 packet as
      // in the one-to-one chat.
      assertEquals("hello bob", bob.await(702).getStringField((short) 8));

      AppHarness.press('*');
      // The key * brings up a menu of the participants, so both alice and bob must be listed.
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() != null && SiteSteps.labels().contains("bob"));
      assertTrue(SiteSteps.labels().contains("alice"));
      // Picking a name there opens that user's profile page.
      SiteSteps.pick("bob");
      SiteSteps.waitPage("c=profile");
      assertTrue(SiteSteps.url().endsWith("username=bob"));
      bob.close();
   }
}
