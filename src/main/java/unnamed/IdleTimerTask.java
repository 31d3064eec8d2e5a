package unnamed;

import java.util.TimerTask;

/**
 * Fires after five minutes without user input (BrowserCanvas.resetIdleTimer). It marks the
 * application idle with timerTick 1, which makes the network thread poll the HTTP gateway less
 * often; the next key press resets the timer and clears the mark.
 */
public final class IdleTimerTask extends TimerTask {

   /**
    * The canvas whose input restarts this timer; timerTick is static, so nothing else is needed.
    */
   public IdleTimerTask(BrowserCanvas canvas) {
   }

   /**
    * Runs on the Timer thread and only writes the static flag; nothing is drawn from here.
    */
   public final void run() {
      BrowserCanvas.timerTick = 1;
   }
}
