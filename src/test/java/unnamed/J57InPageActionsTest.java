package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * J57: the app's own action links on the server's pages (the scheme handed to the server at run
 * time): the portal's "My contacts tab" shows the contact list, its "New tab" opens the portal in a
 * second page tab, and there the rooms of bob's group "Tea club" join Lobby.
 */
public class J57InPageActionsTest {

   @Test
   public void focusATabOpenANewTabAndJoinAGroupsRoom() throws Exception {
      // Set before the server starts, so the server's pages carry the app's scheme.
      SiteSteps.appScheme();
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // Creates Tea club through bob's session, then reads its cid from the link just before its
      // name.
      Matcher m = Pattern.compile("cid=(\\d+)\">\\s*Tea club").matcher(J46RoomGroupAndAbuseTest.page(bob, "c=group&a=list_groups_home", "name=Tea+club&description=Tea"));
      assertTrue(m.find());
      // With null, no form values are sent. The reply confirms that Lobby joined the group.
      assertTrue(J46RoomGroupAndAbuseTest.page(bob, "c=group&a=add_to_group&roomName=Lobby&cid=" + m.group(1), null).contains("Lobby is now a room of Tea club."));
      bob.close();

      SiteSteps.fromContactList(195);
      SiteSteps.waitPage("get_mobpage");
      SiteSteps.select("My contacts tab");
      AppHarness.press(AppHarness.FIRE);
      // My contacts tab brings state 10, with tab 0 current.
      AppHarness.waitForState(10);
      assertEquals(0, ChatSteps.current());

      // through the tabs (the rooms tab, if open) back to the portal
      ChatSteps.toTab(AppHarness.RIGHT, 48);
      SiteSteps.waitPage("get_mobpage");
      Object portal = SiteSteps.loader();
      // The count is taken before New tab, so exactly one more binding is expected.
      int tabs = ChatSteps.bindings().size();
      SiteSteps.select("New tab");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("c=home&a=main");
      // New tab gives a loader other than the portal's.
      assertNotSame(portal, SiteSteps.loader());
      assertEquals(tabs + 1, ChatSteps.bindings().size());

      SiteSteps.select("Groups");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("list_groups_home");
      // Selected by its full link text, count included.
      SiteSteps.select("Tea club (1)");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("a=home&cid=");
      SiteSteps.select("Chat rooms");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("list_chatrooms");
      SiteSteps.select("Join Lobby");
      AppHarness.press(AppHarness.FIRE);
      // The join is done once the app is in state 6 with Lobby as the open chat.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 6 && ChatSteps.chat() != null && "Lobby".equals(SiteSteps.read(ChatSteps.chat(), "chatName")));
   }
}
