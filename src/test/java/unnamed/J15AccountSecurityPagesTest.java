/*
 * Logs alice in against the seeded server, then checks with one opens call per item that each
 * settings, privacy and edit-profile item leads to its site page.
 */
package unnamed;

import static unnamed.SiteSteps.SITE;
import static unnamed.SiteSteps.opens;

import org.junit.Test;

/** J15: the settings, privacy and profile items open their site pages. */
public class J15AccountSecurityPagesTest {

   @Test
   public void settingsPrivacyAndEditProfileOpenTheirPages() throws Exception {
      // The login below relies on this seed file holding alice with password secret1.
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      opens(SITE + "c=settings&a=change_password&v=midlet", "Change password", 288, 59);
      opens(SITE + "c=settings&v=midlet&a=change_mobile", "Change mobile number", 288, 57);
      opens(SITE + "c=settings&a=change_tab_order&v=midlet", "Tab order", 288, 405);
      // The five privacy items share 288, 235 before their own number, while the first three
      // settings items take just one number after 288.
      opens(SITE + "c=settings&a=profile_privacy_settings&v=midlet", "Profile privacy", 288, 235, 239);
      opens(SITE + "c=settings&a=view_update_settings&v=midlet", "Updates", 288, 235, 211);
      opens(SITE + "c=settings&a=call_by_name&v=midlet", "Call by name", 288, 235, 43);
      opens(SITE + "c=settings&a=chat_privacy&v=midlet", "Chat privacy", 288, 235, 237);
      opens(SITE + "c=settings&a=block_list&v=midlet", "Block list", 288, 235, 187);
      opens(SITE + "c=profile&a=edit&v=midlet", "Edit profile", 190, 371);
   }
}
