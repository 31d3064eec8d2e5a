package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera (state 45). Creating it puts the viewfinder on the canvas's camera form
 * (optionsForm); start() takes the photo in the size chosen in the camera menu (setting 8) as
 * JPEG into data, and paint shows it on the canvas for the user to send or drop.
 */
public final class CameraView implements Runnable {
   /** 0 viewfinder, 1 taking the photo, 2 photo taken (data set). */
   public int state;
   /** The photo, JPEG. */
   public byte[] data;

   private BrowserCanvas canvas;
   private Player player;
   private VideoControl control;
   private Image photo;

   /**
    * Opens the camera and adds its viewfinder to canvas.optionsForm. Throws when the device has
    * no camera or it cannot be used.
    */
   public CameraView(BrowserCanvas canvas) throws IOException, MediaException {
      this.canvas = canvas;
      try {
         // Image capture is tried first, and video capture is the fallback. If the fallback fails
         // too, its exception leaves the constructor.
         this.player = Manager.createPlayer("capture://image");
      } catch (Exception e) {
         this.player = Manager.createPlayer("capture://video");
      }

      this.player.realize();
      this.control = (VideoControl) this.player.getControl("VideoControl");
      // Without a VideoControl there is no viewfinder and no snapshot. The player is closed before
      // throwing so the camera is not left held.
      if (this.control == null) {
         this.player.close();
         throw new MediaException("VideoControl");
      }

      Object viewfinder = this.control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
      // Sony phones need the viewfinder size set, as in the camera test.
      if (BrowserCanvas.cameraMode == 1) {
         if (BrowserCanvas.userAgent.indexOf("EricssonW300c") >= 0) {
            this.control.setDisplaySize(116, 108);
         } else {
            this.control.setDisplaySize(120, 160);
         }
      }

      // With USE_GUI_PRIMITIVE and a null class name, only an Item can go on the form. Anything
      // else is not added.
      if (viewfinder instanceof Item) {
         canvas.optionsForm.append((Item) viewfinder);
      }

      this.player.start();
   }

   /** Takes the photo on a thread of its own. */
   public final void start() {
      this.state = 1;
      new Thread(this).start();
   }

   public final void run() {
      try {
         // getSnapshot blocks until the photo is taken, which is why this runs on its own thread.
         this.data = this.control.getSnapshot(CameraView.encoding());
         Image image = Image.createImage(this.data, 0, this.data.length);
         int width = BrowserCanvas.screenWidth - 8;
         int height = BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 8;
         // The preview keeps the photo's proportions and only ever shrinks it.
         if (image.getWidth() > width || image.getHeight() > height) {
            // Comparing cross products picks the bounding side without dividing. For example, a
            // 640x480 photo in a 232x260 box gives 640*260 = 166400 > 480*232 = 111360. So the
            // width binds, and the height becomes 480*232/640 = 174.
            if (image.getWidth() * height > image.getHeight() * width) {
               height = image.getHeight() * width / image.getWidth();
            } else {
               width = image.getWidth() * height / image.getHeight();
            }

            image = StringTable.scaleImage(image, width, height);
         }

         this.photo = image;
         this.state = 2;
      } catch (Exception e) {
         // No partial photo stays in data after a failure. The error text is added as a message
         // instead.
         this.data = null;
         this.state = 0;
         this.canvas.addItem(new StringBuffer(String.valueOf(StringTable.text(318))).append(e.getMessage()).toString(), BrowserCanvas.currentScreen,
               StringTable.text(120), 45, 2, -1);
      } finally {
         // The camera is released whether or not the snapshot worked. stop() does nothing on a
         // second call.
         this.stop();
      }

      // The redraw makes paint switch from the wait text to the photo or back.
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Snapshot type: JPEG in the size of setting 8 (0 = the camera's default size).
   private static String encoding() {
      switch (RmsStorage.getSettingOrDefault(8)) {
      case 1:
         return "encoding=jpeg&width=120&height=160";
      case 2:
         return "encoding=jpeg&width=240&height=320";
      case 3:
         return "encoding=jpeg&width=288&height=352";
      case 4:
         return "encoding=jpeg&width=480&height=640";
      case 5:
         return "encoding=jpeg&width=160&height=120";
      case 6:
         return "encoding=jpeg&width=320&height=240";
      case 7:
         return "encoding=jpeg&width=352&height=288";
      case 8:
         return "encoding=jpeg&width=640&height=480";
      default:
         return "encoding=jpeg";
      }
   }

   /** Releases the camera. */
   public final synchronized void stop() {
      if (this.player != null) {
         try {
            // A failing stop is ignored so close still runs and player is cleared.
            this.player.stop();
         } catch (Exception e) {
         }

         this.player.close();
         this.player = null;
      }
   }

   /** Full screen: a wait text while the photo is taken, then the photo. */
   public final void paint(Graphics g) {
      int width = BrowserCanvas.screenWidth;
      int height = BrowserCanvas.screenHeight;
      g.setClip(0, 0, width, height);
      StringTable.drawPanel(g, 0, 0, 2, width, height, false, false);
      if (this.state == 2 && this.photo != null) {
         // Anchor 3 is HCENTER|VCENTER, so the photo is centred on the screen.
         g.drawImage(this.photo, width / 2, height / 2, 3);
      } else {
         g.setFont(BrowserCanvas.smallFont);
         g.setColor(StringTable.getSetting(120));
         // Anchor 17 is TOP|HCENTER. Raising y by half a line height centres the text vertically.
         g.drawString(StringTable.text(238), width / 2, height / 2 - BrowserCanvas.getLineHeight(g) / 2, 17);
      }
   }
}
