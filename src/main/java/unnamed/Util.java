package unnamed;

/**
 * StringTable under the name MenuView, MenuList and two canvas pieces call it by; kept so their
 * first lines stay as written. It adds nothing.
 */
public final class Util extends StringTable {

   /**
    * Private, and no other constructor exists, so Util is never built; it only gives StringTable a
    * second name.
    */
   private Util() {
   }
}
