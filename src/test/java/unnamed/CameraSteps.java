package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Steps for the photo jobs: the camera form's commands (state 45) and the photo taken, with the
 * host started with the stand-in camera and the file system (AppHarness.CAMERA_AND_FILES).
 */
final class CameraSteps {

   private CameraSteps() {
   }

   /** Runs a command of the canvas (a field of it) on the screen shown, as its soft key does. */
   static void command(String field) throws Exception {
      // Passes the screen shown as the Displayable, as the host does when a soft key fires the
      // command.
      SiteSteps.call(AppHarness.canvas, "commandAction", AppHarness.field(field), AppHarness.current());
      Thread.sleep(150);
   }

   /** From the photo-source menu: Take a photo, Capture, and wait until the photo is shown. */
   static byte[] takePhoto() throws Exception {
      SiteSteps.pick(SiteSteps.text(130));
      AppHarness.waitForState(45);
      command("captureCommand");
      // The task is read once after Capture, so the wait follows that task.
      Object task = AppHarness.field("cameraView");
      // data is read only after the task reaches state 2.
      AppHarness.waitUntil(5000, () -> (Integer) SiteSteps.read(task, "state") == 2);
      return (byte[]) SiteSteps.read(task, "data");
   }

   /** Width x height of a picture. */
   static String size(byte[] picture) throws Exception {
      // ImageIO.read returns null for a format it cannot decode, and getWidth then throws
      // NullPointerException.
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
      return image.getWidth() + "x" + image.getHeight();
   }
}
