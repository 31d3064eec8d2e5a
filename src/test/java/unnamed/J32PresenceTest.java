package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * J32: Set presence in the own row's menu lists the four presences; Away and then Appear offline
 * reach the other account (the test) as alice's presence, and the title bar shows the choice.
 */
public class J32PresenceTest {

   @Test
   public void setPresenceAndTheFriendSeesIt() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      assertEquals(1, presenceAtBob(bob));
      assertEquals(0, ContactRows.selected());

      ContactRows.menu(AppHarness.LEFT_SOFT, "Set presence");
      SiteSteps.pick("Set presence");
      ContactRows.then(() -> SiteSteps.labels().contains("Online"));
      assertEquals(List.of("Online", "Busy", "Away", "Appear offline"), SiteSteps.labels());
      SiteSteps.pick("Away");
      assertEquals(3, presenceAtBob(bob));
      assertEquals(3, AppHarness.get("alignment"));

      ContactRows.menu(AppHarness.LEFT_SOFT, "Set presence");
      SiteSteps.pick("Set presence");
      ContactRows.then(() -> SiteSteps.labels().contains("Appear offline"));
      SiteSteps.pick("Appear offline");
      assertEquals(99, presenceAtBob(bob));
      bob.close();
   }

   /** alice's presence in the next 403 bob gets (his contact list names her contact 3). */
   private static int presenceAtBob(AppHarness.Client bob) throws Exception {
      return bob.await(403).getIntField((short) 4).intValue();
   }
}
