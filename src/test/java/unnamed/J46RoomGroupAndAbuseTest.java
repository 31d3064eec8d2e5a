package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * J46: while Lobby belongs to no group, its room menu opens the page that adds it to one. bob
 * makes the community group "Tea club" with Lobby as its room (on the site). In Lobby, alice's
 * room menu then offers the group's pages instead (Group chat menu > Group home), and Report abuse
 * opens the report page about the room, which takes her report.
 */
public class J46RoomGroupAndAbuseTest {

   @Test
   public void openTheRoomsGroupPagesAndReportAbuse() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // Lobby in no group yet: its chat menu offers to add it to a group
      ChatSteps.joinLobby();
      ChatSteps.chatMenu(380);
      SiteSteps.waitPage("c=group");
      assertEquals(SiteSteps.SITE + "c=group&v=midlet&a=add_to_group&roomName=Lobby", SiteSteps.url());
      assertEquals("Add room to a group", SiteSteps.read(SiteSteps.page(), "title"));

      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // bob's client posts the group form; the HTML that comes back lists the new group next to
      // its cid.
      String made = page(bob, "c=group&a=list_groups_home", "name=Tea+club&description=Tea");
      // The cid is taken from the link right before the group's name.
      Matcher m = Pattern.compile("cid=(\\d+)\">\\s*Tea club").matcher(made);
      assertTrue(made, m.find());
      String cid = m.group(1);
      // With no post data the page is only fetched; this makes Lobby a room of the new group.
      assertTrue(page(bob, "c=group&a=add_to_group&roomName=Lobby&cid=" + cid, null).contains("Lobby is now a room of Tea club."));

      ChatSteps.joinLobby();
      // the tab shows before the join reply's group id is set on it; the menu is built from it
      AppHarness.waitUntil(5000, () -> SiteSteps.read(ChatSteps.chat(), "chatId").equals(Integer.valueOf(cid)));
      SiteSteps.options();
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() != null && SiteSteps.labels().contains(SiteSteps.text(403)));
      // Once the room has a group, the add-to-group item is no longer offered.
      assertFalse(SiteSteps.labels().contains(SiteSteps.text(380)));
      SiteSteps.pick(SiteSteps.text(403));
      // The group item opens a further list, and Group home is picked from it.
      ChatSteps.pickWhenShown(SiteSteps.text(402));
      SiteSteps.waitPage("c=group");
      assertEquals(SiteSteps.SITE + "c=group&v=midlet&a=home&cid=" + cid, SiteSteps.url());
      assertEquals("Tea club", SiteSteps.read(SiteSteps.page(), "title"));

      // # lists the tabs; Lobby has to be current again before its menu is opened.
      AppHarness.press('#');
      ChatSteps.pickWhenShown("Lobby");
      ChatSteps.chatMenu(259);
      SiteSteps.waitPage("c=report");
      assertTrue(SiteSteps.url().endsWith("&type=4&subject=Chatroom&subject_id=Lobby"));
      SiteSteps.select("reason");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("spam");
      SiteSteps.select("Report");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Thank you. The report was passed"));
      bob.close();
   }

   // A site page fetched by bob's client (922), posted when post is given; the HTML back.
   static String page(AppHarness.Client bob, String query, String post) throws Exception {
      // Field 2 holds the full URL; field 3, the post data, is added only when it is given.
      SettingsPacket ask = AppHarness.Client.packet(922, 1, (byte) 0, 2, SiteSteps.SITE + query, 4, 0, 9, 7);
      if (post != null) {
         ask.putField(new PacketField((short) 3, post));
      }
      bob.send(ask);
      // The 923 reply carries the page body in field 4, read as UTF-8.
      return new String(bob.await(923).getBytesField((short) 4), "UTF-8");
   }
}
