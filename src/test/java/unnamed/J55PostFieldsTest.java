package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J55: a text area, a check box, a list and password fields filled on site pages and their forms
 * sent as POST; the pages the server sends back show what it stored.
 */
public class J55PostFieldsTest {

   /**
    * On failure the message shows the page's words.
    */
   private static void assertShows(String text) throws Exception {
      assertTrue(SiteSteps.words(), SiteSteps.words().contains(text));
   }

   @Test
   public void textAreaCheckBoxListAndPasswordsAreSentAndStored() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");

      // text area: Browse > Edit profile
      SiteSteps.fromContactList(190, 371);
      SiteSteps.waitPage("c=profile&a=edit");
      SiteSteps.select("about");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("I like rooms");
      SiteSteps.select("Save");
      AppHarness.press(AppHarness.FIRE);
      // The POST answers with the edit page again, so the same page is waited on and then its
      // notice.
      SiteSteps.waitPage("c=profile&a=edit");
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Your profile is saved."));
      // The stored text appears between its own label and the next field's label.
      assertShows("About me: I like rooms Country:");
      SiteSteps.closeTab();

      // check box: Settings > Privacy > Update settings; "Friends' blog posts" is turned off
      SiteSteps.fromContactList(288, 235, 211);
      SiteSteps.waitPage("c=settings&a=view_update_settings");
      SiteSteps.select("upd_blog");
      // One FIRE toggles the box. It was on, so this turns it off.
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.select("Save");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Saved."));
      SiteSteps.select("upd_photos");
      // The untouched box is still checked, so only the toggled one changed.
      assertTrue((Boolean) SiteSteps.read(SiteSteps.read(SiteSteps.selected(), "checkField"), "checked"));
      SiteSteps.select("upd_blog");
      assertTrue(!(Boolean) SiteSteps.read(SiteSteps.read(SiteSteps.selected(), "checkField"), "checked"));
      SiteSteps.closeTab();

      // list: Settings > Privacy > Chat, second option
      SiteSteps.fromContactList(288, 235, 237);
      SiteSteps.waitPage("c=settings&a=chat_privacy");
      SiteSteps.select("chat_privacy");
      // FIRE opens the list, Down moves to the second option, and FIRE chooses it.
      AppHarness.press(AppHarness.FIRE);
      AppHarness.press(AppHarness.DOWN);
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.select("Save");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Saved."));
      // The second option comes back from the server as stored.
      assertShows("Who may send me private messages: Friends only Save");
      SiteSteps.closeTab();

      // password fields: Settings > Change password; the new one then logs in at the server
      SiteSteps.fromContactList(288, 59);
      SiteSteps.waitPage("c=settings&a=change_password");
      SiteSteps.select("old");
      AppHarness.press(AppHarness.FIRE);
      // typed in a password box, shown masked on the page
      AppHarness.waitUntil(5000, () -> AppHarness.current() instanceof TextBox);
      // The mask drops the other constraint bits, so only the PASSWORD flag is compared.
      assertEquals(TextField.PASSWORD, ((TextBox) AppHarness.current()).getConstraints() & TextField.PASSWORD);
      AppHarness.enterText("secret1");
      // The field stays enabled after the masked text is entered.
      assertTrue((Boolean) SiteSteps.read(SiteSteps.read(SiteSteps.selected(), "textField"), "enabled"));
      SiteSteps.select("new");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText("secret9");
      SiteSteps.select("Change");
      AppHarness.press(AppHarness.FIRE);
      AppHarness.waitUntil(5000, () -> SiteSteps.words().contains("Your password is changed."));
      // A fresh log-in uses the new password, which shows the server stored it.
      new AppHarness.Client("alice", "secret9").close();
   }
}
