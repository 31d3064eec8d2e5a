/*
 * Timer task that, on firing, calls the connect, response or idle timeout callback of its
 * ConnectionFactory for action code 3, 2 or 1.
 */
package unnamed;

import java.util.TimerTask;

public final class DelayedTask extends TimerTask {
   private ConnectionFactory target;
   private int action;

   public DelayedTask(ConnectionFactory target, int action) {
      this.target = target;
      this.action = action;
   }

   public final void run() {
      if (this.target != null) {
         if (this.action == 3) {
            this.target.onConnectTimeout();
         } else if (this.action == 2) {
            this.target.onResponseTimeout();
         } else if (this.action == 1) {
            this.target.onIdleTimeout();
         }
      }

      // Cleared so a repeated run calls nothing.
      this.target = null;
   }
}
