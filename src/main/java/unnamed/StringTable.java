package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: texts of the active language pack, URL and HTML helpers, the skin (colours,
 * images, the 12x12 icon sheet), the shared drawing of panels, boxes and icons, and a few record
 * store helpers.
 */
public class StringTable {

   /** Scheme and host of the server's web pages; siteUrl puts it before a "/sites/..." path. */
   private static final String SITE_BASE = "http://www.messenger.example";

   /** Record store that storeSelection writes; read it back with readValue("39", false, ""). */
   private static final String SELECTION_STORE = "39";

   /** Skin image 129: icons are 12x12 tiles, ten to a row, so icon 19 is the tile at (108,12). */
   private static final int ICON_SHEET = 129;
   private static final int ICON_SIZE = 12;
   private static final int ICONS_PER_ROW = 10;

   /**
    * Skin ids used by the drawing helpers below: panel background colour and image, panel frame,
    * focus frame, scroll marker and status strip.
    */
   private static final int PANEL_COLOR = 139;
   private static final int PANEL_IMAGE = 140;
   private static final int FRAME_COLOR = 151;
   private static final int FOCUS_COLOR = 142;
   private static final int MARKER_COLOR = 144;
   private static final int MARKER_OFF_COLOR = 138;
   private static final int STATUS_BAR_COLOR = 145;

   /**
    * The skin integers as id, value pairs: mostly 0xRRGGBB colours; 75 is a Graphics anchor, 135 a
    * stroke style and 141 a row height in pixels.
    */
   private static final int[] SKIN_VALUES = {
      18, 0xF4F4F4, 19, 0xC8C8C8, 20, 0x000000, 27, 0xB0B0B0,
      47, 0x000000, 48, 0x202020, 49, 0xFFFFFF, 52, 0x7F7F7F, 53, 0xDFDFDF,
      54, 0xFFFFFF, 55, 0xB8D4F0, 56, 0x000000, 57, 0x202020, 58, 0xC0C0C0,
      59, 0x1E5AA8, 60, 0xFFFFFF, 61, 0x1E5AA8, 62, 0x3C78C8, 63, 0x1E5AA8, 64, 0xFFFFFF,
      72, 0xE8F0FA, 73, 0xC8D8EE, 75, 20, 76, 0x1E5AA8, 77, 0xFFFFFF, 78, 0x000000,
      79, 0x404040, 80, 0x909090, 81, 0x202020, 83, 0xFFFFFF, 84, 0x000000,
      85, 0xDDE8F6, 86, 0x606060, 87, 0x1E5AA8, 88, 0x0C3C78,
      92, 0xFFFFFF, 93, 0x000000, 94, 0x3C78C8, 95, 0x1E5AA8, 96, 0x0C3C78,
      97, 0xF4F4F4, 98, 0xDCDCDC, 99, 0xB0B0B0, 100, 0xEEEEEE, 101, 0x404040,
      120, 0x000000, 121, 0x1E5AA8, 125, 0xD0D0D0, 135, 0,
      138, 0x9F9F9F, 139, 0xFFFFFF, 141, 40, 142, 0x086834, 143, 0x000000, 144, 0x406AC0,
      145, 0x000000, 146, 0xFCC504, 147, 0x000000, 148, 0x993300, 149, 0xFF0000,
      150, 0xFF7300, 151, 0x1E5AA8
   };

   private static final int[] skin = new int[152];
   private static final boolean[] skinDefined = new boolean[152];

   static {
      // Walks SKIN_VALUES two at a time, so it must have even length and every id below 152, or
      // class initialisation fails with an index error. skinDefined tells an id defined as 0, such
      // as the black colours or 135, from one never defined.
      for (int i = 0; i < SKIN_VALUES.length; i += 2) {
         skin[SKIN_VALUES[i]] = SKIN_VALUES[i + 1];
         skinDefined[SKIN_VALUES[i]] = true;
      }
   }

   /** Texts handed out by text(), by id, for the packet they were read from. */
   private static final Hashtable texts = new Hashtable();
   /**
    * The pack the texts cache was filled from; text() compares it by identity.
    */
   private static SettingsPacket textPacket;

   /** Skin images by id; MISSING marks an id without an image, so it is not looked up again. */
   private static final Hashtable images = new Hashtable();
   private static final Object MISSING = new Object();

   /** Tables handed out by loadTable, by name. */
   private static final Hashtable tables = new Hashtable();

   /** CSS colour names accepted by parseColor besides hex values. */
   private static final String[] COLOR_NAMES = {
      "black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver", "maroon",
      "navy", "purple", "teal", "olive", "lime", "aqua", "fuchsia", "orange"
   };
   private static final int[] COLOR_VALUES = {
      0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080, 0xC0C0C0,
      0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500
   };

   StringTable() {
   }

   /**
    * Returns string id of the active language pack (BrowserCanvas.activePacket). The String is
    * cached, so every call for an id returns the same object until another pack becomes active;
    * callers compare labels with ==. An id the pack lacks gives "[id]", never null.
    */
   public static synchronized String text(int id) {
      SettingsPacket packet = BrowserCanvas.activePacket;
      // Clearing on a pack change makes labels fetched from the old pack no longer == the new
      // ones, so callers comparing with == must fetch again.
      if (packet != textPacket) {
         texts.clear();
         textPacket = packet;
      }

      Integer key = new Integer(id);
      String value = (String)texts.get(key);
      if (value == null) {
         if (packet != null) {
            value = packet.getStringField((short)id);
         }

         // The "[id]" fallback is cached too, so a missing id is not asked of the pack on every
         // call.
         if (value == null) {
            value = "[" + id + "]";
         }

         // Caching is what makes repeated calls return the identical String that callers compare
         // with ==.
         texts.put(key, value);
      }

      return value;
   }

   /**
    * text(id) under the names other files call it by (get, getString, getText); kept so their
    * first lines stay as written.
    */
   public static String get(int id) {
      return text(id);
   }

   public static String getString(int id) {
      return text(id);
   }

   public static String getText(int id) {
      return text(id);
   }

   /**
    * Puts arg in place of every "%s" of template, e.g. format("Delete %s?", "Ann") gives "Delete
    * Ann?". Used for texts and for URL templates.
    */
   public static String format(String template, String arg) {
      return replace(template, "%s", arg);
   }

   /** Puts value in place of every token of src; MenuView fills "%a" and "%b" this way. */
   public static String replacePlaceholder(String src, String value, String token) {
      return replace(src, token, value);
   }

   /** Replaces every occurrence of from in src with to; inserted text is not searched again. */
   public static String replace(String src, String from, String to) {
      // from must not be empty: indexOf finds "" at the same place each time and the loop would
      // never move on. Without a match src itself is returned, not a copy.
      int found = src.indexOf(from);
      if (found == -1) {
         return src;
      }

      StringBuffer out = new StringBuffer();
      int start = 0;
      while (found != -1) {
         // to is appended as is, so a null to puts "null" in the text; siteUrl passes "" for that
         // reason.
         out.append(src.substring(start, found)).append(to);
         // The search resumes after the replaced text, so replace("aa", "a", "aa") gives "aaaa"
         // rather than looping.
         start = found + from.length();
         found = src.indexOf(from, start);
      }

      out.append(src.substring(start));
      return out.toString();
   }

   /** True for null and "". */
   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   /** True for a null or empty table. */
   public static boolean isEmpty(Hashtable table) {
      return table == null || table.isEmpty();
   }

   /**
    * Splits s at every separator and returns the non-empty pieces as Strings, e.g. "a,,b" gives
    * [a, b]. Empty pieces are left out because callers match the pieces as keywords inside text.
    */
   public static Vector split(String s, String separator) {
      Vector pieces = new Vector();
      int start = 0;
      int end;
      // separator must not be empty, for the same reason as in replace.
      while ((end = s.indexOf(separator, start)) != -1) {
         // end > start skips the empty pieces made by leading or doubled separators.
         if (end > start) {
            pieces.addElement(s.substring(start, end));
         }

         start = end + separator.length();
      }

      // A trailing separator leaves nothing here, so no empty last piece is added.
      if (start < s.length()) {
         pieces.addElement(s.substring(start));
      }

      return pieces;
   }

   /**
    * Returns s when it fits in maxWidth pixels in the font of g; otherwise the longest start of s
    * that fits with "..." appended.
    */
   public static String fitText(String s, int maxWidth, Graphics g) {
      Font font = g.getFont();
      if (font.stringWidth(s) <= maxWidth) {
         return s;
      }

      // Counting starts from the width of "..." so the dots fit as well. When even "..." is wider
      // than maxWidth, count stays 0 and "..." alone is returned.
      int width = font.stringWidth("...");
      int count = 0;
      while (count < s.length() && width + font.charWidth(s.charAt(count)) <= maxWidth) {
         width += font.charWidth(s.charAt(count));
         ++count;
      }

      return s.substring(0, count) + "...";
   }

   /**
    * Returns how many leading characters of s fit in maxWidth pixels in the font of g, at least
    * one, so a caller that breaks a long word into pieces always moves on.
    */
   public static int fitLength(String s, int maxWidth, Graphics g) {
      Font font = g.getFont();
      int width = 0;
      int count = 0;
      while (count < s.length() && width + font.charWidth(s.charAt(count)) <= maxWidth) {
         width += font.charWidth(s.charAt(count));
         ++count;
      }

      // An empty s also gives 1, so callers pass non-empty text.
      return count == 0 ? 1 : count;
   }

   /**
    * Full URL of a server page: the site base, then path with arg in place of "%s" (nothing when
    * arg is null, e.g. the call page from a row without a number), e.g.
    * siteUrl("/sites/index.php?c=help", null).
    */
   public static String siteUrl(String path, String arg) {
      return SITE_BASE + format(path, arg == null ? "" : arg);
   }

   /**
    * Prepares a URL for a page request: trims it, adds "http://" when it has no "://", and writes
    * spaces as "%20".
    */
   public static String normalize(String url) {
      url = url.trim();
      if (url.indexOf("://") == -1) {
         url = "http://" + url;
      }

      return replace(url, " ", "%20");
   }

   /**
    * Makes rel absolute against the page URL base: a URL with a scheme stays as it is, "//host/x"
    * takes the scheme of base, "/x" the scheme and host of base, "?q" replaces the query of base,
    * and anything else is resolved against the directory of base.
    */
   public static String resolveUrl(String base, String rel) {
      if (hasScheme(rel)) {
         return rel;
      } else if (rel.startsWith("//")) {
         return base.substring(0, base.indexOf(':') + 1) + rel;
      } else if (rel.startsWith("?")) {
         int query = base.indexOf('?');
         return (query == -1 ? base : base.substring(0, query)) + rel;
      } else {
         return resolveAction(rel, getBaseUrl(base));
      }
   }

   /**
    * Makes rel absolute against a directory URL ending in "/" (see getBaseUrl): a URL with a
    * scheme stays as it is, "/x" takes the scheme and host of baseDir, and "./" and "../" steps
    * are applied to baseDir.
    */
   public static String resolveAction(String rel, String baseDir) {
      if (hasScheme(rel)) {
         return rel;
      } else if (rel.startsWith("/")) {
         return origin(baseDir) + rel;
      } else {
         String dir = baseDir;
         while (rel.startsWith("./") || rel.startsWith("../")) {
            if (rel.startsWith("./")) {
               rel = rel.substring(2);
            } else {
               rel = rel.substring(3);
               int parent = dir.lastIndexOf('/', dir.length() - 2);
               if (parent >= origin(dir).length()) {
                  dir = dir.substring(0, parent + 1);
               }
            }
         }

         // Only leading "./" and "../" steps are applied; any later in rel stay in the result.
         return dir + rel;
      }
   }

   /**
    * The directory of a URL: everything up to and including the last "/" of its path, e.g.
    * "http://h/a/b.php?x=1" gives "http://h/a/". A URL without a path gets "/" appended.
    */
   public static String getBaseUrl(String url) {
      // The query is cut off first, so a '/' inside it, as in "a.php?u=x/y", is not taken as the
      // end of the directory.
      int end = url.indexOf('?');
      if (end == -1) {
         end = url.length();
      }

      int slash = url.lastIndexOf('/', end - 1);
      if (slash < origin(url).length()) {
         return url.substring(0, end) + "/";
      } else {
         return url.substring(0, slash + 1);
      }
   }

   // True when s starts with a scheme such as "http:" or "mailto:".
   private static boolean hasScheme(String s) {
      int colon = s.indexOf(':');
      // No colon, or one at index 0, means no scheme. After that the first character must be a
      // letter and the rest letters, digits, '+', '-' or '.', the URI scheme syntax.
      if (colon <= 0) {
         return false;
      }

      for (int i = 0; i < colon; ++i) {
         char c = s.charAt(i);
         if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
            return false;
         }
      }

      return true;
   }

   // Scheme and host part of a URL, e.g. "http://h:80" for "http://h:80/a/b".
   private static String origin(String url) {
      int host = url.indexOf("://");
      // Without "://" the host search starts at 0, so a relative "/x" has the empty origin.
      host = host == -1 ? 0 : host + 3;
      int path = url.indexOf('/', host);
      return path == -1 ? url : url.substring(0, path);
   }

   /**
    * Splits an HTML tag line into its attribute tokens, leaving out the tag name and the closing
    * ">" or "/>". Tokens are split at white space outside quotes and keep their quotes, e.g.
    * "<a href=\"x y\" bold>" gives [href="x y", bold].
    */
   public static Vector parseAttributes(String tag) {
      Vector attributes = new Vector();
      // Index 1 skips '<'; the loop then skips the tag name, which ends at white space or '>'.
      int i = 1;
      while (i < tag.length() && tag.charAt(i) > ' ' && tag.charAt(i) != '>') {
         ++i;
      }

      StringBuffer token = new StringBuffer();
      char quote = 0;
      for (; i < tag.length(); ++i) {
         char c = tag.charAt(i);
         // Inside quotes white space and '>' stay in the token; only the same quote character
         // closes it, so "it's" inside double quotes is plain text.
         if (quote != 0) {
            token.append(c);
            if (c == quote) {
               quote = 0;
            }
         } else if (c == '"' || c == '\'') {
            token.append(c);
            quote = c;
         } else if (c <= ' ' || c == '>' || c == '/' && (i + 1 == tag.length() || tag.charAt(i + 1) == '>')) {
            if (token.length() > 0) {
               attributes.addElement(token.toString());
               token.setLength(0);
            }

            if (c == '>') {
               break;
            }
         } else {
            token.append(c);
         }
      }

      // Covers a tag without '>' or with an unclosed quote: the last token is still returned.
      if (token.length() > 0) {
         attributes.addElement(token.toString());
      }

      return attributes;
   }

   /**
    * Turns a CSS colour ("#rrggbb", "#rgb", "rrggbb" or a basic colour name) into 0xRRGGBB; any
    * other value gives 0 (black).
    */
   public static int parseColor(String css) {
      // Names are matched after trimming and lower-casing, so " Red " is accepted.
      String value = css.trim().toLowerCase();
      for (int i = 0; i < COLOR_NAMES.length; ++i) {
         if (COLOR_NAMES[i].equals(value)) {
            return COLOR_VALUES[i];
         }
      }

      if (value.startsWith("#")) {
         value = value.substring(1);
      }

      if (value.length() == 3) {
         char r = value.charAt(0);
         char g = value.charAt(1);
         char b = value.charAt(2);
         // "#abc" becomes "aabbcc", i.e. 0xAABBCC.
         value = new StringBuffer().append(r).append(r).append(g).append(g).append(b).append(b).toString();
      }

      try {
         // Lengths other than 6 after expansion, such as "#abcd", give 0. Non-hex digits make
         // parseInt throw, which also gives 0.
         return value.length() == 6 ? Integer.parseInt(value, 16) : 0;
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   /** Returns skin integer id (see SKIN_VALUES), or 0 for an id the skin does not define. */
   public static int getSetting(int id) {
      return has(id) ? skin[id] : 0;
   }

   /** getSetting(id) under the name MenuView and MenuList call it by. */
   public static int getColor(int id) {
      return getSetting(id);
   }

   /** True when the skin defines integer id. */
   public static boolean has(int id) {
      // The range check lets any int be asked: ids outside 0..151 answer false instead of
      // throwing.
      return id >= 0 && id < skinDefined.length && skinDefined[id];
   }

   /**
    * Returns skin image id, read once from the resource "/skin/<id>.png" and cached. Ids without a
    * resource (74, 140) give null.
    */
   public static synchronized Image loadImage(int id) {
      Integer key = new Integer(id);
      Object image = images.get(key);
      // Hashtable cannot hold null, so a failed load is stored as MISSING. Without it a missing
      // resource would be retried on every paint.
      if (image == null) {
         try {
            image = Image.createImage("/skin/" + id + ".png");
         } catch (Exception e) {
            image = MISSING;
         }

         images.put(key, image);
      }

      return image == MISSING ? null : (Image)image;
   }

   /** Drops the cached skin images, so they are read again when next drawn. */
   public static synchronized void releaseAll() {
      // This also drops the MISSING marks, so a resource that failed before is tried again.
      images.clear();
   }

   /**
    * Returns count colours running per channel from first (index 0) to last (index count - 1),
    * one per pixel row of a gradient.
    */
   public static int[] createGradient(int first, int last, int count) {
      // A negative count gives an empty array instead of NegativeArraySizeException.
      int[] colors = new int[count < 0 ? 0 : count];
      for (int i = 0; i < colors.length; ++i) {
         // steps is 0 only for a single colour, which then is first, without dividing by zero.
         // E.g. 0x000000 to 0xFF0000 in 3 gives red 0, 127, 255.
         int steps = colors.length - 1;
         // Each channel is shifted out, interpolated and masked on its own, so a negative
         // difference cannot borrow from the next channel. Multiplying before dividing keeps the
         // steps even.
         int red = (first >> 16 & 255) + (steps == 0 ? 0 : ((last >> 16 & 255) - (first >> 16 & 255)) * i / steps);
         int green = (first >> 8 & 255) + (steps == 0 ? 0 : ((last >> 8 & 255) - (first >> 8 & 255)) * i / steps);
         int blue = (first & 255) + (steps == 0 ? 0 : ((last & 255) - (first & 255)) * i / steps);
         colors[i] = red << 16 | green << 8 | blue;
      }

      return colors;
   }

   /**
    * Draws 12x12 icon number icon of the icon sheet at x, y. The sheet is laid out in rows of ten:
    * 0-3 check boxes (unchecked, checked, then the same focused), 4/5 group open/closed, 6
    * drop-down arrow, 8-11 presence online/busy/away/offline, 19 small picture, 28-31 loading
    * frames, 33/37 picture not loaded (normal/focused), 38 summary, 39 separator, 68/69 scroll
    * up/down, 99 offline.
    */
   public static void drawIcon(Graphics g, int icon, int x, int y, int anchor) {
      // E.g. icon 68 is the tile at (96,72): 8 across, 6 down.
      int left = icon % ICONS_PER_ROW * ICON_SIZE;
      int top = icon / ICONS_PER_ROW * ICON_SIZE;
      // Transform 0 draws the tile unrotated and unmirrored.
      g.drawRegion(loadImage(ICON_SHEET), left, top, ICON_SIZE, ICON_SIZE, 0, x, y, anchor);
   }

   /**
    * Draws the icon of IM service kind for a presence (1 online, 3 away, 4 busy, 99 offline):
    * the service's active, normal or disabled image from BrowserCanvas.findItemById, or the
    * presence icon of the sheet when the service has no image.
    */
   public static void drawIconWithCount(Graphics g, int kind, int presence, int x, int y, int anchor) {
      ImService service = BrowserCanvas.findItemById(kind);
      Image image = null;
      if (service != null) {
         // Offline asks for the disabled image, online for the active one, anything else for the
         // normal one. A missing choice falls back to the normal image, which may itself be null.
         image = presence == 99 ? service.disabledImage : presence == 1 ? service.activeImage : service.image;
         if (image == null) {
            image = service.image;
         }
      }

      if (image != null) {
         g.drawImage(image, x, y, anchor);
      } else {
         // Presences other than 1, 3 and 4, 99 among them, show icon 11.
         drawIcon(g, presence == 1 ? 8 : presence == 4 ? 9 : presence == 3 ? 10 : 11, x, y, anchor);
      }
   }

   /** Scroll-up marker (icon 68) with its top left at x, y. */
   public static void drawUpArrow(Graphics g, int x, int y) {
      drawIcon(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Scroll-down marker (icon 69) with its top left at x, y. */
   public static void drawDownArrow(Graphics g, int x, int y) {
      drawIcon(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Right-scroll marker: a triangle pointing right with its tip at x, y, in the marker colour, or
    * in the separator colour when not enabled.
    */
   public static void drawScrollRight(Graphics g, boolean enabled, int x, int y) {
      g.setColor(getSetting(enabled ? MARKER_COLOR : MARKER_OFF_COLOR));
      // The base is 6 pixels left of the tip and 11 pixels tall, centred on y.
      g.fillTriangle(x - 6, y - 5, x - 6, y + 5, x, y);
   }

   /**
    * Paints the skin background of a body area before its content: the panel colour, with the
    * panel image centred when the skin has one. The frame of width inset is drawn afterwards by
    * drawPanelFrame. The two flags are false at every call site and change nothing.
    */
   public static void drawPanel(Graphics g, int x, int y, int inset, int width, int height, boolean flag1, boolean flag2) {
      g.setColor(getSetting(PANEL_COLOR));
      g.fillRect(x, y, width, height);
      Image image = loadImage(PANEL_IMAGE);
      if (image != null) {
         // The image is centred, not scaled, so a large one reaches past the area.
         g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   /**
    * Paints the background of a page without the skin: color over the whole area, then image, if
    * any, inside the frame, scaled to the inner area when stretched.
    */
   public static void drawBackground(Graphics g, int x, int y, int inset, int width, int height, Image image, int color, boolean stretched) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      if (image != null) {
         if (stretched) {
            // Scaled to the area inside the frame on every call, e.g. 176x208 with inset 2 gives
            // 172x204.
            image = scaleImage(image, width - 2 * inset, height - 2 * inset);
         }

         g.drawImage(image, x + inset, y + inset, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the frame of a body area after its content: the four edges, inset pixels wide, in the
    * frame colour, so content scrolled under them is covered.
    */
   public static void drawPanelFrame(Graphics g, int x, int y, int inset, int width, int height) {
      g.setColor(getSetting(FRAME_COLOR));
      // Each band is inset pixels thick; the bands overlap at the corners.
      g.fillRect(x, y, width, inset);
      g.fillRect(x, y + height - inset, width, inset);
      g.fillRect(x, y, inset, height);
      g.fillRect(x + width - inset, y, inset, height);
   }

   /** Focus frame, two pixels wide, on the edges of the box from left, top to right, bottom. */
   public static void drawFrame(Graphics g, int left, int right, int top, int bottom) {
      g.setColor(getSetting(FOCUS_COLOR));
      // drawRect covers width + 1 pixels, so this frame runs from left to right inclusive. The
      // second rectangle lies one pixel inside it: left 10, right 50 gives 10..50 and 11..49.
      g.drawRect(left, top, right - left, bottom - top);
      g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
   }

   /** Input box: filled with fill, then the two-tone border of drawField. */
   public static void drawFilledBox(Graphics g, int left, int right, int top, int bottom, int fill, int topLeft, int bottomRight) {
      g.setColor(fill);
      // fillRect stops at right - 1 and bottom - 1; the border drawn next covers right and bottom.
      g.fillRect(left, top, right - left, bottom - top);
      drawField(g, left, right, top, bottom, topLeft, bottomRight);
   }

   /** Two-tone box border: top and left edges in topLeft, bottom and right edges in bottomRight. */
   public static void drawField(Graphics g, int left, int right, int top, int bottom, int topLeft, int bottomRight) {
      g.setColor(topLeft);
      g.drawLine(left, top, right, top);
      g.drawLine(left, top, left, bottom);
      g.setColor(bottomRight);
      g.drawLine(left, bottom, right, bottom);
      g.drawLine(right, top, right, bottom);
   }

   /** The dark strip behind the loading text of a page. */
   public static void drawStatusBar(Graphics g, int x, int y, int width, int height) {
      g.setColor(getSetting(STATUS_BAR_COLOR));
      g.fillRect(x, y, width, height);
   }

   /**
    * Shades an area by drawing every second pixel row black, so a dialog or menu drawn next stands
    * out from what lies under it. Plain lines are used because not every platform blends the
    * alpha of drawRGB.
    */
   public static void clearArea(Graphics g, int x, int y, int width, int height) {
      g.setColor(0);
      // Rows 0, 2, 4... are darkened and the odd ones left alone, so half of what lies under shows
      // through. x + width - 1 keeps each line inside width.
      for (int j = 0; j < height; j += 2) {
         g.drawLine(x, y + j, x + width - 1, y + j);
      }

   }

   /** Returns image resized to width x height by nearest neighbour, keeping transparency. */
   public static Image scaleImage(Image image, int width, int height) {
      int sourceWidth = image.getWidth();
      int sourceHeight = image.getHeight();
      int[] source = new int[sourceWidth * sourceHeight];
      image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
      // width and height must be positive: createRGBImage rejects zero or negative sizes.
      int[] scaled = new int[width * height];
      for (int y = 0; y < height; ++y) {
         // Dividing before multiplying picks whole source rows: 100 rows scaled to 50 take rows 0,
         // 2, 4....
         int sourceRow = y * sourceHeight / height * sourceWidth;
         for (int x = 0; x < width; ++x) {
            scaled[y * width + x] = source[sourceRow + x * sourceWidth / width];
         }
      }

      // true makes the alpha byte of each pixel count, which keeps transparent pixels transparent.
      return Image.createRGBImage(scaled, width, height, true);
   }

   /**
    * Returns the named table (the emoticon table "allemo": code to ImageSet, alias to code). The
    * same Hashtable is returned on every call, so entries added by one caller are seen by all;
    * it lasts for the run of the application and starts empty.
    */
   public static synchronized Hashtable loadTable(String name) {
      Hashtable table = (Hashtable)tables.get(name);
      if (table == null) {
         // A table is created empty on first request and stored, so later callers get this same
         // instance.
         table = new Hashtable();
         tables.put(name, table);
      }

      return table;
   }

   /** Empties every table handed out by loadTable (clearing the emoticons). */
   public static synchronized void reset() {
      for (Enumeration e = tables.elements(); e.hasMoreElements(); ) {
         ((Hashtable)e.nextElement()).clear();
      }

   }

   /**
    * Returns record 1 of record store name as text, or def when the store is empty or cannot be
    * read. create says whether a missing store is created.
    */
   public static String readValue(String name, boolean create, String def) {
      RecordStore rs = null;
      try {
         // With create false a missing store throws; the catch turns that into def.
         rs = RecordStore.openRecordStore(name, create);
         if (rs.getNumRecords() == 0) {
            // Returning inside try still runs finally, so the store is closed on every path.
            return def;
         }

         // Record ids start at 1, so this is the first record. Bytes are decoded with the
         // platform's default encoding.
         return new String(rs.getRecord(1));
      } catch (Exception e) {
         return def;
      } finally {
         closeStore(rs);
      }
   }

   /** Saves the checked ids of the rooms list ("4 9 ") as record 1 of store SELECTION_STORE. */
   public static void storeSelection(String ids) {
      BrowserCanvas.saveRecord(SELECTION_STORE, ids);
   }

   /**
    * Rewrites the image index, store "40", from BrowserCanvas.imageCache after images were
    * evicted: one record per cached image, UTF url then UTF store name, as saveImage appends them.
    * URLs saved without data (empty store name) are not indexed, as in saveImage.
    */
   public static void compact() {
      // Holding the imageCache lock keeps code that also locks it from changing entries while the
      // index is deleted and rewritten.
      synchronized(BrowserCanvas.imageCache) {
         // The store is deleted and recreated rather than edited, so records of evicted images
         // disappear and record ids restart at 1.
         RmsStorage.deleteStore("40");
         RecordStore rs = null;
         try {
            rs = RecordStore.openRecordStore("40", true);
            for (Enumeration keys = BrowserCanvas.imageCache.keys(); keys.hasMoreElements(); ) {
               String url = keys.nextElement().toString();
               String store = BrowserCanvas.imageCache.get(url).toString();
               if (store.length() > 0) {
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(bytes);
                  out.writeUTF(url);
                  out.writeUTF(store);
                  out.flush();
                  byte[] record = bytes.toByteArray();
                  rs.addRecord(record, 0, record.length);
               }
            }
         } catch (Exception e) {
            ;
         } finally {
            closeStore(rs);
         }
      }
   }

   /** True when the device can take pictures (MMAPI property supports.video.capture). */
   public static boolean isFirstModeAvailable() {
      // Comparing from the literal gives false, not an exception, when the property is absent.
      return "true".equals(System.getProperty("supports.video.capture"));
   }

   /** True when the device has file access (JSR-75 FileConnection), so a picture can be picked. */
   public static boolean isSecondModeAvailable() {
      return System.getProperty("microedition.io.file.FileConnection.version") != null;
   }

   /**
    * rs is null when opening failed; errors on close are ignored.
    */
   private static void closeStore(RecordStore rs) {
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }
}
