package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * J68: key 9 (with the menu open) opens the alerts tab, which lists alice's alerts newest first;
 * an alert (bob's buzz) opens its page; closing the tab while a new alert came in above the
 * alerts shown says so.
 */
public class J68AlertsTabTest {

   @Test
   public void openTheTabOpenAnAlertAndCloseTheTab() throws Exception {
      AppHarness.startServer("src/test/resources/seed-notices.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Key 9 works here only because the menu is open.
      AppHarness.press('9');
      AppHarness.waitForState(50);
      Object tab = AppHarness.field("alertList");
      // The seed holds 30 alerts for alice. Newest first, so element 0 is number 30.
      AppHarness.waitUntil(5000, () -> ((Vector) SiteSteps.read(tab, "alerts")).size() == 30);
      assertEquals("Notification 30 of 30.", SiteSteps.read(((Vector) SiteSteps.read(tab, "alerts")).firstElement(), "text"));

      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      // The new buzz is alert 31 and becomes the selected first row. FIRE opens its page, bob's.
      buzzAlice(bob, tab, 31);
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.waitPage("username=bob");

      // back to the alerts tab (LEFT goes through the open tabs)
      ChatSteps.toTab(AppHarness.LEFT, 50);
      // key 9 selects the last alert shown, then pages down; a new alert comes in above the alerts shown
      AppHarness.press('9');
      AppHarness.press('9');
      // The list is scrolled, so the next alert arrives above the rows shown.
      assertTrue((Integer) SiteSteps.read(tab, "topIndex") > 0);
      buzzAlice(bob, tab, 32);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Closing the tab (text 76) while a newer alert is hidden above shows notice text 325.
      SiteSteps.pick(SiteSteps.text(76));
      AppHarness.waitUntil(5000, () -> !((Vector) AppHarness.field("overlays")).isEmpty());
      assertEquals(SiteSteps.text(325), ((Vector) SiteSteps.read(((Vector) AppHarness.field("overlays")).lastElement(), "paragraphs")).firstElement());
      // The alerts tab (type 2) is no longer open.
      assertEquals(-1, ((Integer) SiteSteps.call(AppHarness.field("tabManager"), "indexOfType", 2)).intValue());
   }

   /** bob buzzes alice: an alert (the tab then holds count) and a notice, which its right soft key dismisses. */
   private static void buzzAlice(AppHarness.Client bob, Object tab, int count) throws Exception {
      // Bob must have received alice's contact row first. contactId waits for it.
      bob.send(AppHarness.Client.packet(922, 1, (byte) 0, 2, SiteSteps.SITE + "c=buzz&a=home&cid=" + contactId(bob, "alice"), 4, 0, 9, 1));
      // Waits until the tab holds count alerts, then for the notice, whose right soft key is
      // noCommand.
      AppHarness.waitUntil(5000, () -> ((Vector) SiteSteps.read(tab, "alerts")).size() == count);
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[1] == AppHarness.field("noCommand"));
      AppHarness.press(AppHarness.RIGHT_SOFT);
      // FIRE and the Options key act through the tab's soft keys, which the next paint puts back
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[0] != AppHarness.field("yesCommand"));
   }

   /**
    * Polls up to 100 times, 50 ms apart (about 5 s), for the first 402 packet whose field 57 names
    * the user.
    */
   static int contactId(AppHarness.Client client, String username) throws Exception {
      for (int i = 0; i < 100; i++) {
         // The client's thread adds to received, so it is read under the same lock.
         synchronized (client.received) {
            for (SettingsPacket p : client.received) {
               if (p.id == 402 && username.equals(p.getStringField((short) 57))) {
                  return p.getIntField((short) 53).intValue();
               }
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no contact " + username);
   }
}
