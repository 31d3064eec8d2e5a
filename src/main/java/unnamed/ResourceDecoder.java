package unnamed;

import java.util.Hashtable;

/**
 * Turns the byte form of a built-in text back into a String. decode does no decoding: it returns
 * its input as a String in the platform encoding, the encoding String.getBytes used.
 */
public final class ResourceDecoder {

   /** The shared instance; the menu item labelled with a decoded title resets it. */
   public static final ResourceDecoder decoder = new ResourceDecoder();

   /** Texts handed out by decode, by text, so a text decoded twice is the same String object. */
   private static final Hashtable decoded = new Hashtable();

   private ResourceDecoder() {
   }

   public static String decode(byte[] data) {
      synchronized(decoded) {
         // Uses the platform default encoding.
         String text = new String(data);
         // Each text maps to itself, so an equal text decoded again returns the first String
         // object, not a new one.
         String known = (String)decoded.get(text);
         if (known == null) {
            decoded.put(text, text);
            known = text;
         }

         return known;
      }
   }

   /** Forgets the texts handed out so far. */
   public void reset() {
      // Same lock as decode, so a clear cannot fall between a lookup and its put.
      synchronized(decoded) {
         decoded.clear();
      }
   }
}
