package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J13: the image-code challenge. After three wrong passwords the server answers the next login
 * with a captcha (state 60, its picture and text). An empty code gives the "required" error; a
 * wrong one brings a new picture; the right one lets the login through to the contact list.
 */
public class J13CaptchaTest {

   @Test
   public void rightCodeLetsTheLoginThrough() throws Exception {
      AccountSteps.startServer();
      AppHarness.startApp();
      AppHarness.connect();
      AccountSteps.tap(SiteSteps.text(183));
      AppHarness.waitForState(15);
      AccountSteps.fill(SiteSteps.text(328), "alice");
      // Three wrong passwords, each answered, reach the limit after which the server asks for the
      // image code.
      for (int i = 0; i < 3; i++) {
         AccountSteps.fill(SiteSteps.text(227), "wrong" + i);
         AccountSteps.tap(SiteSteps.text(183));
         ContactRows.answer("The password is wrong.", AppHarness.LEFT_SOFT);
         AppHarness.waitForState(15);
      }
      AccountSteps.fill(SiteSteps.text(227), "secret1");
      AccountSteps.tap(SiteSteps.text(183));
      // Even the right password now leads to state 60 and not to the contact list.
      AppHarness.waitForState(60);
      assertTrue((String) AppHarness.get("logoSubtitle"), ((String) AppHarness.get("logoSubtitle")).startsWith("Too many wrong passwords for alice"));
      assertNotNull(AppHarness.get("logoImage"));

      // Submitted with the code field empty: the form's own "required" error.
      AccountSteps.tap(SiteSteps.text(281));
      assertEquals(SiteSteps.text(268) + " is required.", ContactRows.dialog());
      AppHarness.softKey(AppHarness.LEFT_SOFT);

      String first = AccountSteps.captcha();
      // Any code other than the current one: 00000, or 11111 when the current code is 00000.
      AccountSteps.fill(SiteSteps.text(268), first.equals("00000") ? "11111" : "00000");
      AccountSteps.tap(SiteSteps.text(281));
      // A wrong code keeps state 60 and brings a new picture with this subtitle.
      AppHarness.waitUntil(5000, () -> "Wrong code. Try this picture.".equals(AppHarness.get("logoSubtitle")));
      assertEquals(60, AppHarness.state());

      // Read the code again, as the picture changed after the wrong try.
      AccountSteps.fill(SiteSteps.text(268), AccountSteps.captcha());
      AccountSteps.tap(SiteSteps.text(281));
      ContactRows.answer("Welcome, alice!", AppHarness.LEFT_SOFT);
      assertEquals(10, AppHarness.state());
      assertNotNull(ContactRows.contact("bob"));
   }
}
