package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * J54: a menu item opens a page tab that shows its loading status, then the page and its picture;
 * a page taller than the screen scrolls a line at a time.
 */
public class J54OpenSitePageTest {

   @Test
   public void myProfileOpensAPageTabThatLoadsThenShowsThePageAndItsPicture() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // the status line of the tab while its page has not arrived
      List<String> loading = new CopyOnWriteArrayList<>();
      // Polls in parallel, so a status that shows only while the page loads is still seen.
      Thread watch = new Thread(() -> {
         long end = System.currentTimeMillis() + 5000;
         try {
            while (System.currentTimeMillis() < end) {
               // The page is read only in state 48. Otherwise null is used and polling goes on.
               Object page = AppHarness.state() == 48 ? SiteSteps.page() : null;
               if (page != null && !(Boolean) SiteSteps.read(page, "loaded")) {
                  loading.add((String) SiteSteps.read(page, "statusText"));
               } else if (page != null) {
                  // Stops at the first loaded page. Without one, the loop ends after 5 seconds.
                  return;
               }
            }
         } catch (Exception e) {
            // Errors go into the list, so the assertion below prints them instead of losing them
            // in this thread.
            loading.add(e.toString());
         }
      });
      watch.start();
      SiteSteps.fromContactList(210);
      SiteSteps.waitPage("c=profile&a=home");
      // The list is read only after the watcher has finished.
      watch.join();
      assertTrue(loading.toString(), loading.contains(SiteSteps.text(177)));

      Object tabs = AppHarness.field("tabManager");
      // The current tab is bindings[current].
      Object tab = ((Vector) SiteSteps.read(tabs, "bindings")).elementAt((Integer) SiteSteps.read(tabs, "current"));
      assertEquals(7, SiteSteps.read(tab, "slot"));
      assertEquals("alice", SiteSteps.read(SiteSteps.page(), "title"));
      assertTrue(SiteSteps.words(), SiteSteps.words().contains("Hello from alice"));

      // the display picture on the page is fetched, then the page is ready
      AppHarness.waitUntil(5000, () -> (Boolean) SiteSteps.read(SiteSteps.page(), "ready"));
      // The loader keeps the picture under its full URL, including the 64x64 size in the query.
      Object picture = SiteSteps.call(SiteSteps.loader(), "getImage", "http://www.messenger.example/img/u/alice?w=64&h=64");
      assertNotNull(picture);
      assertNotNull(SiteSteps.read(picture, "image"));

      // a page a little taller than the screen, scrolled a line at a time to its end: the view
      // keeps its height
      SiteSteps.closeTab();
      SiteSteps.fromContactList(145);
      SiteSteps.waitPage("c=help&a=main");
      Object help = SiteSteps.page();
      int view = (Integer) SiteSteps.read(help, "visibleBottom");
      // At most 10 presses, stopping as soon as the view's bottom reaches the content height.
      for (int i = 0; i < 10 && (Integer) SiteSteps.read(help, "visibleBottom") < (Integer) SiteSteps.read(help, "contentHeight"); i++) {
         // A press either moves the selection or scrolls, so the sum changes either way. E.g.
         // bottom 300 plus index 2 is 302, and becomes 303 or 312.
         int before = (Integer) SiteSteps.read(help, "visibleBottom") + (Integer) SiteSteps.read(help, "selectedIndex");
         AppHarness.press(AppHarness.DOWN);
         AppHarness.waitUntil(3000, () -> before != (Integer) SiteSteps.read(help, "visibleBottom") + (Integer) SiteSteps.read(help, "selectedIndex"));
      }
      assertEquals(SiteSteps.read(help, "contentHeight"), SiteSteps.read(help, "visibleBottom"));
      // Bottom minus offset is the view height. It must equal the bottom read before scrolling,
      // when the offset was 0.
      assertEquals(view, (Integer) SiteSteps.read(help, "visibleBottom") - (Integer) SiteSteps.read(help, "scrollOffset"));
   }
}
