/*
 * Starts its own worker thread in the constructor. enqueue appends items to a shared Vector and
 * wakes the worker, which removes them oldest first. Record items go to MenuList.storeItem,
 * SettingsPacket items pass their int field 1 and long field 2 to RmsStorage.logEntry, and other
 * objects are dropped.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue implements Runnable {

   private boolean stopped = false;
   private Vector queue = new Vector();

   public MessageQueue() {
      (new Thread(this)).start();
   }

   public final void run() {
      while(true) {
         Object item = null;
         synchronized(this.queue) {
            if (this.queue.size() > 0) {
               item = this.queue.elementAt(0);
               this.queue.removeElementAt(0);
            } else {
               try {
                  // Released by notify in enqueue; the loop then checks the queue again.
                  this.queue.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         if (item != null) {
            if (item instanceof Record) {
               MenuList.storeItem((Record)item);
            } else if (item instanceof SettingsPacket) {
               RmsStorage.logEntry(((SettingsPacket)item).getIntField((short)1).intValue(), ((SettingsPacket)item).getLongField((short)2).longValue());
            }
         }

         try {
            // Every pass sleeps 200 ms, so at most about five items are handled per second.
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }
      }
   }

   public final boolean enqueue(Object item) {
      synchronized(this.queue) {
         this.queue.addElement(item);
         this.queue.notify();
         return true;
      }
   }
}
