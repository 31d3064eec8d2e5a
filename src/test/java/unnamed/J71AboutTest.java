package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** J71: About shows the version, platform and build; the hidden Settings item keeps its call and decodes nothing. */
public class J71AboutTest {

   @Test
   public void aboutShowsTheVersionAndTheHiddenItemStaysUndecoded() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // Options > Tools > About
      SiteSteps.fromContactList(128, 324);
      Vector notices = (Vector) AppHarness.field("overlays");
      assertEquals(1, notices.size());
      assertEquals("About", SiteSteps.read(notices.elementAt(0), "title"));
      String text = (String) ((Vector) SiteSteps.read(notices.elementAt(0), "paragraphs")).elementAt(0);
      // Client version, platform and build number, separated by a line break.
      assertEquals("Messenger/1.0.0 (MicroEmulator-2.0) kBrowser\nBuild 1", text);
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      assertTrue(notices.isEmpty());
      assertEquals(10, AppHarness.state());
      // Options > Settings menu: the last item is the hidden text as it is stored, not decoded
      SiteSteps.fromContactList(288);
      Vector<String> labels = SiteSteps.labels();
      // The label is compared exactly as stored and never decoded.
      assertEquals("0Mc\\a]f 5Qcm", labels.lastElement());
      Object settings = SiteSteps.menu();
      // Read through the app's class loader, so it is the decoder instance the app fills.
      Hashtable decoded = (Hashtable) SiteSteps.read(AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.ResourceDecoder")
            .getField("decoder").get(null), "decoded");
      // Something has been decoded already, so the reset below can be seen.
      assertTrue(decoded.size() > 0);
      // choosing it only resets the decoder; the menu stays
      SiteSteps.pick(labels.lastElement());
      // The pick empties the decoder. It opens nothing and leaves the same menu and state 10.
      assertEquals(0, decoded.size());
      assertSame(settings, SiteSteps.menu());
      assertEquals(10, AppHarness.state());
   }
}
