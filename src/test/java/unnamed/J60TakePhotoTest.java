package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * J60: in a chat, Send photo, Take a photo: while the camera is held elsewhere the app says it
 * could not start it; once free, the camera form shows the viewfinder, Capture shows the photo
 * and Exit gives the camera back.
 */
public class J60TakePhotoTest {

   @Test
   public void aBusyCameraIsReportedAndAFreeOneTakesThePhoto() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      SiteSteps.selectContact("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);

      // another application holds the camera
      Player other = Manager.createPlayer("capture://image");
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(292));
      SiteSteps.pick(SiteSteps.text(130));
      Vector notices = (Vector) AppHarness.field("overlays");
      // Exactly one notice: text 318 followed by the reason.
      assertEquals(1, notices.size());
      assertEquals(SiteSteps.text(318) + "camera in use", ((Vector) SiteSteps.read(notices.elementAt(0), "paragraphs")).elementAt(0));
      // The failure leaves the chat (state 6) in place.
      assertEquals(6, AppHarness.state());
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // Left soft dismisses the notice.
      AppHarness.waitUntil(5000, () -> notices.isEmpty());
      // Released before the second attempt.
      other.close();

      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(292));
      SiteSteps.pick(SiteSteps.text(130));
      AppHarness.waitForState(45);
      Form form = (Form) AppHarness.current();
      assertEquals(SiteSteps.text(130), form.getTitle());
      // The form's first item is the viewfinder image.
      assertTrue(form.get(0) instanceof ImageItem);
      CameraSteps.command("captureCommand");
      Object task = AppHarness.field("cameraView");
      // Capture is done when the camera task reaches state 2.
      AppHarness.waitUntil(5000, () -> (Integer) SiteSteps.read(task, "state") == 2);
      // the photo in the camera's own size, shown on the canvas
      assertEquals(AppHarness.canvas, AppHarness.current());
      // The photo keeps the camera's own size, 352x288, and is not scaled.
      assertEquals("352x288", CameraSteps.size((byte[]) SiteSteps.read(task, "data")));

      AppHarness.softKey(AppHarness.RIGHT_SOFT);
      AppHarness.waitForState(6);
      // Opening and closing a new player shows that Exit gave the camera back.
      Manager.createPlayer("capture://image").close();
      bob.close();
   }
}
