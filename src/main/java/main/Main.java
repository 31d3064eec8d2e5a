package main;

import javax.microedition.midlet.MIDlet;

import unnamed.BrowserCanvas;

/**
 * The MIDlet the host starts. It builds the one canvas, which makes itself current and starts its own
 * thread.
 */
public class Main extends MIDlet {

   /**
    * [0] full-screen canvas that paints its own soft-key bar; [1] the on-screen d-pad for touch screens.
    * Both are read before the canvas is built.
    */
   public static boolean[] fullScreenFlags = new boolean[]{true, false};
   private BrowserCanvas canvas;

   protected void startApp() {
      // The host calls startApp again after a pause; only the first call builds the canvas.
      if (this.canvas == null) {
         this.canvas = new BrowserCanvas(this);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Leaves the app.
    */
   public void quit() {
      // notifyDestroyed does not call destroyApp, so it is called here first.
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
