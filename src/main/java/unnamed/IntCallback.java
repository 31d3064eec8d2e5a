package unnamed;

/**
 * Receives the key actions of the on-screen arrow pad: action 0 = press, 1 = release,
 * 2 = repeat, for the game key code keyCode.
 */
public interface IntCallback {
   /**
    * Also called from the PointerWatch thread, not only from the event thread.
    */
   void onChange(int action, int keyCode);
}
