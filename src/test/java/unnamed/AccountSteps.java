package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Steps for the start-up and account tests (J01-J14): the server's console (captcha codes and the
 * SMS stand-in are printed there, as for a user at the window), form rows reached by their label
 * with the keys, and the registration of a new account through the app.
 */
final class AccountSteps {

   /**
    * Every byte written to System.out once the tee is in place, kept for the whole JVM. Writes
    * come from the server's thread and reads from the test's, so both sides lock it.
    */
   private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

   private AccountSteps() {
   }

   /** Starts the server with the seed file (once per JVM), its console copied for the test to read. */
   static void startServer() throws Exception {
      // The tee is installed only before the first server start; otherwise each call would chain
      // another copy onto System.out.
      if (AppHarness.port == 0) {
         // The real stream is kept so that the output still reaches the console.
         PrintStream out = System.out;
         System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
               synchronized (CONSOLE) {
                  CONSOLE.write(b);
               }
               out.write(b);
            }

            public void write(byte[] b, int off, int len) {
               synchronized (CONSOLE) {
                  CONSOLE.write(b, off, len);
               }
               out.write(b, off, len);
            }
         }, true));
      }
      AppHarness.startServer("src/test/resources/seed.txt");
   }

   /** What the server printed so far. */
   static String console() {
      synchronized (CONSOLE) {
         return new String(CONSOLE.toByteArray(), StandardCharsets.UTF_8);
      }
   }

   /** Group 1 of the last match of regex in the server's console; waits up to 5 s for one. */
   static String last(String regex) throws Exception {
      Pattern p = Pattern.compile(regex);
      // This is an array so the lambda can set it.
      String[] found = new String[1];
      AppHarness.waitUntil(5000, () -> {
         Matcher m = p.matcher(console());
         // Runs through every match on each poll and keeps the last one. A code printed again
         // later, such as a new captcha or a resent SMS, therefore wins over older ones.
         while (m.find()) {
            found[0] = m.group(1);
         }
         return found[0] != null;
      });
      return found[0];
   }

   /** The code in the captcha picture the app shows (its token is BrowserCanvas.logoText). */
   static String captcha() throws Exception {
      // The token is quoted, so any regex characters in it match literally.
      return last("captcha " + Pattern.quote((String) AppHarness.get("logoText")) + " = (\\d+)");
   }

   /** The last activation code the server sent by SMS for this user. */
   static String activationCode(String user) throws Exception {
      return last("SMS to [^:]*: Your activation code for " + user + " is (\\d+)");
   }

   /** The form on screen, once the canvas has built it for the current state. */
   static Object form() throws Exception {
      // Waits until the form's type equals the current state, so a form left over from the
      // previous screen is never read.
      AppHarness.waitUntil(5000, () -> AppHarness.field("form") != null
            && ((Integer) SiteSteps.read(AppHarness.field("form"), "type")).intValue() == AppHarness.state());
      return AppHarness.field("form");
   }

   static String focusedLabel() throws Exception {
      Object form = form();
      return (String) SiteSteps.call(form, "labelAt", SiteSteps.call(form, "focusIndex"));
   }

   /** The labels of the form's rows, top to bottom. */
   static java.util.List<String> labels() throws Exception {
      Object form = form();
      java.util.List<String> labels = new java.util.ArrayList<>();
      int n = (Integer) SiteSteps.call(form, "getItemCount");
      for (int i = 0; i < n; i++) {
         labels.add((String) SiteSteps.call(form, "labelAt", i));
      }
      return labels;
   }

   /** The value (caption) of the first form row with this label that holds one. */
   static String value(String label) throws Exception {
      Object form = form();
      int n = (Integer) SiteSteps.call(form, "getItemCount");
      for (int i = 0; i < n; i++) {
         // Rows with the label but no value are skipped, and the search goes on.
         if (label.equals(SiteSteps.call(form, "labelAt", i)) && SiteSteps.call(form, "valueAt", i) != null) {
            return (String) SiteSteps.call(form, "valueAt", i);
         }
      }
      return null;
   }

   /** Moves the form's focus to the row with this label (down, then up). */
   static void focus(String label) throws Exception {
      // Takes at most 25 steps each way. Going down first and then up also reaches a row above the
      // starting focus.
      for (int i = 0; i < 25 && !label.equals(focusedLabel()); i++) {
         AppHarness.press(AppHarness.DOWN);
      }
      for (int i = 0; i < 25 && !label.equals(focusedLabel()); i++) {
         AppHarness.press(AppHarness.UP);
      }
      if (!label.equals(focusedLabel())) {
         throw new AssertionError("no row " + label + " on form " + AppHarness.state());
      }
   }

   /** Presses FIRE on the row with this label (a button, link or check box). */
   static void tap(String label) throws Exception {
      focus(label);
      AppHarness.press(AppHarness.FIRE);
   }

   /** Types text into the field with this label, through its text box. */
   static void fill(String label, String text) throws Exception {
      tap(label);
      AppHarness.enterText(text);
   }

   /** From the welcome screen (43): a new account through the app's three steps; ends on the login form. */
   static void register(String user, String password, String mobile) throws Exception {
      tap(SiteSteps.text(248));
      AppHarness.waitForState(62);
      fill(SiteSteps.text(328), user);
      tap(SiteSteps.text(391));
      AppHarness.waitForState(30);
      fill(SiteSteps.text(227), password);
      fill(SiteSteps.text(199), mobile);
      // The captcha is read only once the form shows it, matching the token of the picture on
      // screen.
      fill(SiteSteps.text(268), captcha());
      tap(SiteSteps.text(304));
      // The confirmation dialog must be accepted with the left soft key before the login form (15)
      // appears.
      ContactRows.answer("is created", AppHarness.LEFT_SOFT);
      AppHarness.waitForState(15);
   }

   /** On the login form (15): logs in with what the form holds and waits for the activation step (41). */
   static void loginToActivation() throws Exception {
      tap(SiteSteps.text(183));
      AppHarness.waitForState(41);
   }
}
