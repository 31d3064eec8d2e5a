package unnamed;

import java.util.TimerTask;

/**
 * One-shot reconnect: scheduled after a dropped connection, it lets the network thread try again.
 */
public final class PingTask extends TimerTask {
   private GatewayThread gateway;

   public PingTask(GatewayThread gateway) {
      this.gateway = gateway;
   }

   /**
    * Runs on the Timer thread; reconnect() is called from there.
    */
   public final void run() {
      this.gateway.reconnect();
   }
}
