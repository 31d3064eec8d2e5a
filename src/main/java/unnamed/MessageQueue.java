package unnamed;

import java.util.Vector;

/**
 * A single worker thread, started by the constructor, handles queued items in FIFO order and never
 * stops.
 */
public final class MessageQueue implements Runnable {

   private boolean stopped = false;
   private Vector queue = new Vector();

   public MessageQueue() {
      (new Thread(this)).start();
   }

   public final void run() {
      while(true) {
         Object obj = null;
         synchronized(this.queue) {
            if (this.queue.size() > 0) {
               obj = this.queue.elementAt(0);
               this.queue.removeElementAt(0);
            } else {
               try {
                  // After waking, nothing is taken in this pass; the next loop iteration dequeues.
                  this.queue.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         if (obj != null) {
            if (obj instanceof Record) {
               MenuList.storeItem((Record)obj);
            } else if (obj instanceof SettingsPacket) {
               // Expects an integer in field 1 and a long in field 2; a missing field throws and
               // ends the worker thread.
               RmsStorage.logEntry(((SettingsPacket)obj).getIntField((short)1).intValue(), ((SettingsPacket)obj).getLongField((short)2).longValue());
            }
         }

         try {
            // Pauses between items, so throughput is at most about five items per second.
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }
      }
   }

   public final boolean enqueue(Object obj) {
      synchronized(this.queue) {
         this.queue.addElement(obj);
         this.queue.notify();
         return true;
      }
   }
}
