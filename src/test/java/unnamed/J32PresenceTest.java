package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * J32: Set presence in the own row's menu lists the four presences; Away and then Appear offline
 * reach the other account (the test) as alice's presence, and the title bar shows the choice.
 * A friend's presence change moves his row, and the selection stays on the row it was on.
 */
public class J32PresenceTest {

   @Test
   public void setPresenceAndTheFriendSeesIt() throws Exception {
      AppHarness.startServer("src/test/resources/seed-rooms.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // bob's first 403 shows alice online (1).
      assertEquals(1, presenceAtBob(bob));
      // The selection starts on row 0, the own row, whose menu offers Set presence.
      assertEquals(0, ContactRows.selected());

      ContactRows.menu(AppHarness.LEFT_SOFT, "Set presence");
      SiteSteps.pick("Set presence");
      ContactRows.then(() -> SiteSteps.labels().contains("Online"));
      assertEquals(List.of("Online", "Busy", "Away", "Appear offline"), SiteSteps.labels());
      SiteSteps.pick("Away");
      assertEquals(3, presenceAtBob(bob));
      // The app's own presence matches what bob received.
      assertEquals(3, AppHarness.get("presence"));

      ContactRows.menu(AppHarness.LEFT_SOFT, "Set presence");
      SiteSteps.pick("Set presence");
      ContactRows.then(() -> SiteSteps.labels().contains("Appear offline"));
      SiteSteps.pick("Appear offline");
      assertEquals(99, presenceAtBob(bob));

      // The last row is selected before bob's change, so the check below shows the selection
      // following the row to its new index.
      List<Object> rows = ContactRows.rows();
      Object last = rows.get(rows.size() - 1);
      ContactRows.select(last);
      // bob's 411 changes his presence to 3.
      bob.send(AppHarness.Client.packet(411, 1, 3, 2, 1));
      ContactRows.then(() -> ContactRows.intValue(ContactRows.contact("bob"), "state") == 3);
      assertEquals(last, ContactRows.rows().get(ContactRows.selected()));
      bob.close();
   }

   /** alice's presence in the next 403 bob gets (his contact list names her contact 3). */
   private static int presenceAtBob(AppHarness.Client bob) throws Exception {
      // Reads only the next 403; any earlier unread 403 would be returned instead.
      return bob.await(403).getIntField((short) 4).intValue();
   }
}
