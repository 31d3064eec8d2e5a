package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One browser tab. Pages and their images are fetched through the gateway (packet 922: 1 kind 0
 * page or 1 image, 2 absolute URL, 3 post data of a POST, 4 purpose 0), the reply comes back to
 * receive(). A page is split into tag and text lines, laid out by an HtmlPage on this loader's
 * own thread and then shown; its images are fetched after it. The loader keeps the history of
 * shown URLs (Back), a few laid-out pages for going back and prefetching, and the images.
 * The static layout values are shared by every HtmlPage; the canvas sets the content size when
 * the screen size changes.
 */
public final class PageLoader implements Runnable {
   /** Width of the page content area. */
   public static int contentWidth;
   /** Height of the visible page area below the tab bar. */
   public static int contentHeight;
   /** Height of one form row (text field, list, button). */
   public static int lineSpacing;
   /** Height of the status row at the bottom while a page loads. */
   public static int rowHeight;
   /** Frame of the loading animation, skin icons 28 to 31. */
   public static int maxEntries = 28;
   /** A link starting above this distance from the view top is selected without scrolling down. */
   public static int scrollDownLimit;
   /** A link starting below this distance from the view top is selected without scrolling up. */
   public static int scrollUpLimit;

   /** Laid-out pages kept for Back and prefetching. */
   private static final int CACHE_PAGES = 4;
   /** How long a fetched image is used before it is fetched again. */
   private static final long IMAGE_LIFETIME = 600000L;

   /** The page shown; a page without its content yet shows the loading status. */
   public HtmlPage current;
   /** URLs the shown page asked to prefetch (<prefetch url>), loaded one at a time. */
   public Vector prefetchUrls = new Vector();
   /** True when no request of this loader awaits its reply, so the next prefetch may start. */
   public boolean loading;
   /** A list (select) of the page is open and takes the keys. */
   public boolean pending;
   /** URLs of the shown pages, the current one last. */
   public Vector history = new Vector();

   private BrowserCanvas canvas;
   private GatewayThread gateway;
   /** Requests (922) sent and not answered yet. */
   private Vector requests = new Vector();
   /** The request whose page will be shown, null when none is awaited. */
   private SettingsPacket waiting;
   /** Prefetch requests awaiting their reply. */
   private Vector prefetching = new Vector();
   /** Image URLs requested and not answered yet. */
   private Vector requestedImages = new Vector();
   /** URL to laid-out HtmlPage, with the URLs in the order they were put. */
   private Hashtable cache = new Hashtable();
   private Vector cacheOrder = new Vector();
   /** URL to TimedImage. */
   private Hashtable images = new Hashtable();
   /** Pages waiting for layout, each an Object[] {HtmlPage, Boolean shown, Boolean cacheable}. */
   private Vector layoutQueue = new Vector();
   private boolean layoutRunning;
   /** The connection dropped while a page was loading; it is loaded again when the session is back. */
   private boolean stale;

   public PageLoader(BrowserCanvas canvas, GatewayThread gateway) {
      this.canvas = canvas;
      this.gateway = gateway;
      // Eight pixels narrower than the canvas content width, e.g. 240 gives 232.
      contentWidth = BrowserCanvas.contentWidth - 4 - 4;
      // Screen height less the header and 4 pixels, e.g. 320 - 30 - 4 = 286.
      contentHeight = BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 4;
      // Must follow the contentHeight assignment, since scrollDownLimit is derived from it.
      PageLoader.updateLimits();
   }

   // Form rows, status row and the link selection limits follow the font and contentHeight.
   private static void updateLimits() {
      lineSpacing = BrowserCanvas.smallFont.getHeight() + 4;
      // Never below 14 pixels: a 10-pixel font gives 14, a 16-pixel font 18.
      rowHeight = Math.max(BrowserCanvas.smallFont.getHeight() + 2, 14);
      // A link may start up to one form row above the bottom, e.g. 286 - 16 = 270.
      scrollDownLimit = contentHeight - lineSpacing;
      scrollUpLimit = 0;
   }

   /**
    * Loads url (post: the body of a POST, or null). prefetch loads it in the background into the
    * page cache. Otherwise the page becomes the shown one: without reload a cached copy is shown
    * at once, else a new page shows the loading status until the reply is laid out.
    */
   public final void openPage(String url, String post, boolean prefetch, boolean reload) {
      synchronized (this) {
         if (prefetch) {
            // A page already laid out in the cache is not fetched again.
            if (this.cache.containsKey(url)) {
               return;
            }

            // A URL whose prefetch is still awaited is not requested twice.
            for (int i = 0; i < this.prefetching.size(); ++i) {
               if (url.equals(((SettingsPacket) this.prefetching.elementAt(i)).getStringField((short) 2))) {
                  return;
               }
            }

            // Set before sending, so no further prefetch starts until this reply is in.
            this.loading = false;
            this.prefetching.addElement(this.send(0, url, null));
            return;
         }

         // A navigation closes any open list and cancels the reload that resume() would make.
         this.pending = false;
         this.stale = false;
         this.prefetchUrls.removeAllElements();
         // Loading the same URL again does not add a second history entry.
         if (this.history.isEmpty() || !url.equals(this.history.lastElement())) {
            this.history.addElement(url);
         }

         // A POST or a reload always goes to the server; only a plain GET is served from the
         // cache.
         HtmlPage cached = !reload && post == null ? (HtmlPage) this.cache.get(url) : null;
         if (cached != null) {
            // With nothing awaited, a late reply to an earlier navigation is dropped by receive().
            this.waiting = null;
            this.current = cached;
            cached.resetScroll();
            this.loading = true;
         } else {
            this.current = new HtmlPage(this.canvas, this, url, null);
            this.loading = false;
            this.waiting = this.send(0, url, post);
         }
      }

      // A cached page is already laid out, so its images are requested now; a new page gets them
      // after layout.
      if (this.current.loaded) {
         this.loadImages(this.current);
      }

      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private SettingsPacket send(int kind, String url, String post) {
      SettingsPacket packet = new SettingsPacket((short) 922);
      packet.putField(new PacketField((short) 1, (byte) kind));
      packet.putField(new PacketField((short) 2, url));
      if (post != null) {
         packet.putField(new PacketField((short) 3, post));
      }

      packet.putField(new PacketField((short) 4, 0));
      packet.extra = this;
      synchronized (this) {
         // Registered before it is sent, so a reply that arrives at once still finds its request.
         this.requests.addElement(packet);
      }

      this.gateway.send(packet);
      return packet;
   }

   /**
    * A fetch result (923) for this loader, found by the tag (field 9) the gateway put in the
    * request: an image, a prefetched page or the awaited page. A result of no request of this
    * loader is the result page of an upload made from this tab (510) and is shown too. A page
    * no longer awaited is dropped.
    */
   public final void receive(SettingsPacket reply) {
      byte[] body = reply.getBytesField((short) 4);
      Integer tag = reply.getIntField((short) 9);
      SettingsPacket request = null;
      boolean shown;
      boolean cacheable;
      String url;
      synchronized (this) {
         // A reply without a tag matches no request and is handled as an upload result.
         for (int i = 0; i < this.requests.size() && tag != null; ++i) {
            SettingsPacket sent = (SettingsPacket) this.requests.elementAt(i);
            if (tag.equals(sent.getIntField((short) 9))) {
               request = sent;
               this.requests.removeElementAt(i);
               break;
            }
         }

         // Not a request of this loader: shown at once, never cached, and the URL is empty when
         // field 2 is missing.
         if (request == null) {
            shown = true;
            cacheable = false;
            url = reply.getStringField((short) 2) != null ? reply.getStringField((short) 2) : "";
         } else if (request.getByteField((short) 1).byteValue() == 1) {
            url = request.getStringField((short) 2);
            shown = false;
            cacheable = false;
         } else if (this.prefetching.removeElement(request)) {
            shown = false;
            cacheable = true;
            url = request.getStringField((short) 2);
         } else if (request == this.waiting) {
            shown = true;
            // The result of a POST is shown but not cached; otherwise a later plain GET of the URL
            // would show it.
            cacheable = request.getField((short) 3) == null;
            url = request.getStringField((short) 2);
            this.waiting = null;
         } else {
            // The reply to a navigation that was replaced meanwhile; it is already off requests
            // and is dropped.
            return;
         }
      }

      if (request != null && request.getByteField((short) 1).byteValue() == 1) {
         this.imageArrived(url, body);
         return;
      }

      String text = "";
      if (body != null) {
         try {
            // Pages are decoded as UTF-8, with the platform encoding as fallback when UTF-8 is not
            // supported.
            text = new String(body, "UTF-8");
         } catch (Exception e) {
            text = new String(body);
         }
      }

      // A null or empty body gives a page with no lines.
      HtmlPage page = new HtmlPage(this.canvas, this, url, null);
      page.lines = PageLoader.split(text);
      this.queueLayout(page, shown, cacheable);
   }

   private void queueLayout(HtmlPage page, boolean shown, boolean cacheable) {
      synchronized (this.layoutQueue) {
         this.layoutQueue.addElement(new Object[]{page, shown ? Boolean.TRUE : Boolean.FALSE, cacheable ? Boolean.TRUE : Boolean.FALSE});
         // At most one layout thread runs; a running one takes the new job from the queue.
         if (this.layoutRunning) {
            return;
         }

         this.layoutRunning = true;
      }

      // Started outside the lock; run() clears layoutRunning under the same lock only when the
      // queue is empty, so no job is left behind.
      new Thread(this).start();
   }

   /** Lays out the queued pages, off the paint and network threads. */
   public final void run() {
      while (true) {
         Object[] job;
         synchronized (this.layoutQueue) {
            if (this.layoutQueue.isEmpty()) {
               this.layoutRunning = false;
               return;
            }

            // Pages are laid out in the order their replies arrived.
            job = (Object[]) this.layoutQueue.elementAt(0);
            this.layoutQueue.removeElementAt(0);
         }

         HtmlPage page = (HtmlPage) job[0];
         boolean shown = ((Boolean) job[1]).booleanValue();
         try {
            // A 1x1 mutable image supplies a Graphics without drawing on the screen.
            page.layout(Image.createImage(1, 1).getGraphics());
         } catch (Exception e) {
            // A failed layout still marks the page loaded, so it stops showing the loading status.
            page.loaded = true;
         }

         synchronized (this) {
            // A page is cached even when it is not shown, as prefetched pages are.
            if (((Boolean) job[2]).booleanValue()) {
               this.putCache(page);
            }

            // A navigation started meanwhile replaces this page before it is shown.
            shown = shown && this.waiting == null;
            if (shown) {
               this.current = page;
               this.pending = false;
               if (this.history.isEmpty() || !page.pageUrl.equals(this.history.lastElement())) {
                  this.history.addElement(page.pageUrl);
               }
            }

            // True only when neither a shown page nor any prefetch is awaited.
            this.loading = this.waiting == null && this.prefetching.isEmpty();
         }

         if (shown) {
            // Images are requested only for the page actually shown.
            this.loadImages(page);
            this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         }
      }
   }

   /**
    * Callers hold the loader's lock.
    */
   private void putCache(HtmlPage page) {
      // A URL put again keeps its old place in the order.
      if (this.cache.put(page.pageUrl, page) == null) {
         this.cacheOrder.addElement(page.pageUrl);
      }

      // Eviction follows insertion, not use: the fifth page put drops the first of the four.
      if (this.cacheOrder.size() > CACHE_PAGES) {
         this.cache.remove(this.cacheOrder.elementAt(0));
         this.cacheOrder.removeElementAt(0);
      }
   }

   // Requests the images of a shown page that are not cached; a cached one is taken off the
   // page's list at once, so the page becomes ready when the list is empty.
   private void loadImages(HtmlPage page) {
      long now = System.currentTimeMillis();
      // Copied under the lock, because imageArrived takes entries off the page's list meanwhile.
      Vector urls = new Vector();
      synchronized (this) {
         for (int i = 0; i < page.imageUrls.size(); ++i) {
            urls.addElement(page.imageUrls.elementAt(i));
         }
      }

      for (int i = 0; i < urls.size(); ++i) {
         String url = (String) urls.elementAt(i);
         synchronized (this) {
            TimedImage image = (TimedImage) this.images.get(url);
            // An image is used for 10 minutes (600000 ms) and then fetched again.
            if (image != null && image.expiry > now) {
               page.imageUrls.removeElement(url);
            } else if (!this.requestedImages.contains(url)) {
               // The expired image is dropped, so getImage gives null until the new one arrives.
               this.images.remove(url);
               this.requestedImages.addElement(url);
               this.send(1, url, null);
            }
         }
      }
   }

   private void imageArrived(String url, byte[] data) {
      Image image = null;
      if (data != null) {
         try {
            // Data that does not decode leaves image null.
            image = Image.createImage(data, 0, data.length);
         } catch (Exception e) {
         }
      }

      synchronized (this) {
         this.requestedImages.removeElement(url);
         // An image that failed keeps its place empty, so the page is not left waiting for it.
         this.images.put(url, new TimedImage(image, System.currentTimeMillis() + IMAGE_LIFETIME));
         // Only the shown page's list is updated; another page finds the image in images at its
         // own loadImages.
         if (this.current != null) {
            this.current.imageUrls.removeElement(url);
         }
      }

      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   /** The fetched image of this URL, or null while it is not there. */
   public final TimedImage getImage(String url) {
      // A failed fetch still gives a TimedImage, made with a null image.
      return (TimedImage) this.images.get(url);
   }

   /**
    * Splits HTML into the lines HtmlPage lays out: every tag on a line of its own (tag name in
    * lower case, <br/> as <br>), every text run between tags with its white space collapsed.
    * Comments and <!...>/<?...> declarations are dropped.
    */
   private static Vector split(String html) {
      Vector lines = new Vector();
      StringBuffer text = new StringBuffer();
      int length = html.length();
      int pos = 0;
      while (pos < length) {
         char c = html.charAt(pos);
         if (c == '<') {
            if (html.startsWith("<!--", pos)) {
               int end = html.indexOf("-->", pos + 4);
               // A comment that is never closed drops the rest of the document.
               pos = end == -1 ? length : end + 3;
               continue;
            }

            int end = PageLoader.tagEnd(html, pos);
            // A '<' that does not start a complete tag is kept as text.
            if (end != -1) {
               // Text before the tag becomes its own line first, keeping document order.
               PageLoader.addText(lines, text);
               String tag = html.substring(pos, end + 1);
               pos = end + 1;
               if (!tag.startsWith("<!") && !tag.startsWith("<?")) {
                  lines.addElement(PageLoader.normalizeTag(tag));
               }

               continue;
            }
         }

         if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            // White space runs become one space and leading white space is dropped, e.g. "a \n\t
            // b" gives "a b".
            if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
               text.append(' ');
            }
         } else {
            text.append(c);
         }

         ++pos;
      }

      PageLoader.addText(lines, text);
      return lines;
   }

   private static void addText(Vector lines, StringBuffer text) {
      String line = text.toString().trim();
      if (line.length() > 0) {
         lines.addElement(line);
      }

      text.setLength(0);
   }

   // Index of the '>' that closes the tag starting at start (quoted values may hold '>'), or -1.
   private static int tagEnd(String html, int start) {
      char quote = 0;
      for (int i = start + 1; i < html.length(); ++i) {
         char c = html.charAt(i);
         if (quote != 0) {
            if (c == quote) {
               quote = 0;
            }
         } else if (c == '"' || c == '\'') {
            quote = c;
         } else if (c == '>') {
            return i;
         } else if (c == '<') {
            return -1;
         }
      }

      // Reaching the end unclosed, inside quotes or not, gives -1.
      return -1;
   }

   private static String normalizeTag(String tag) {
      StringBuffer out = new StringBuffer(tag.length());
      int nameEnd = 1;
      while (nameEnd < tag.length()) {
         char c = tag.charAt(nameEnd);
         // '/' ends the name only after its first character, so "</p>" keeps "</p" as its name
         // while "<br/>" stops at "<br".
         if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '>' || c == '/' && nameEnd > 1) {
            break;
         }

         ++nameEnd;
      }

      // Only the name is lower-cased, e.g. "<A HREF=X>" gives "<a HREF=X>".
      String name = tag.substring(0, nameEnd).toLowerCase();
      String rest = tag.substring(nameEnd);
      // Any br tag, with attributes or a slash, becomes "<br>"; "</br>" does not match.
      if (name.equals("<br")) {
         return "<br>";
      }

      out.append(name);
      for (int i = 0; i < rest.length(); ++i) {
         char c = rest.charAt(i);
         // Line breaks and tabs inside the tag become spaces, so each tag stays one line.
         out.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : c);
      }

      return out.toString();
   }

   /** Keys on the page: a line up or down, or a screen up or down. */
   public final void moveUp() {
      if (this.current != null) {
         this.current.scrollUpLine();
      }
   }

   public final void moveDown() {
      if (this.current != null) {
         this.current.scrollDownLine();
      }
   }

   public final void pageUp() {
      if (this.current != null) {
         this.current.pageUp();
      }
   }

   public final void pageDown() {
      if (this.current != null) {
         this.current.pageDown();
      }
   }

   /** Kind of the selected page element (HtmlPage item kinds); 1 when nothing is selected. */
   public final int getType() {
      // A page that is not laid out yet counts as nothing selected.
      return this.current != null && this.current.loaded ? this.current.getSelectedType() : 1;
   }

   /**
    * Activates the selected element: {"0", url, null} for a link, the form request {kind, url,
    * post} for a submit button; other elements act themselves (list, text input, check box) and
    * give null, as does a page with nothing selected.
    */
   public final String[] getResult() {
      if (this.getType() == 1) {
         return null;
      }

      return this.current.activateSelected();
   }

   /** The text typed in the input screen goes into the selected text field or area. */
   public final void submit(String text) {
      if (this.current != null && this.current.loaded) {
         this.current.setInputText(text);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
      }
   }

   /** OK on an open list: its focused option becomes the selected one. */
   public final void reloadCurrent() {
      if (this.current != null && this.current.loaded) {
         this.current.resetSelect();
      }
   }

   /** The menu the page defines (<menu>), or null. */
   public final ActionMenu pendingMenu() {
      return this.current != null ? this.current.menu : null;
   }

   /**
    * The URL to go back to, taken off the history together with the current one (openPage puts
    * it back); null when there is no earlier page.
    */
   public final synchronized String getLinkUrl() {
      if (this.history.size() < 2) {
         return null;
      }

      // E.g. history [a, b, c] gives b and leaves [a]; opening b then adds it back.
      this.history.removeElementAt(this.history.size() - 1);
      String url = (String) this.history.lastElement();
      this.history.removeElementAt(this.history.size() - 1);
      return url;
   }

   /** Loads the shown page again from the server. */
   public final void save() {
      if (this.current != null) {
         // reload bypasses the cache; history is not extended, since the URL is already last.
         this.openPage(this.current.pageUrl, null, false, true);
      }
   }

   /** Title for the tab bar: the page's <title>, or text 195 while it has none. */
   public final String getTitle() {
      HtmlPage page = this.current;
      return page != null && page.title != null ? page.title : StringTable.text(195);
   }

   /**
    * The connection dropped: replies to the requests in flight will not come. The page that was
    * loading is loaded again by resume() once the session is back.
    */
   public final synchronized void refresh() {
      // Only an awaited shown page is reloaded later; prefetches and images are just forgotten.
      this.stale = this.waiting != null;
      this.waiting = null;
      this.requests.removeAllElements();
      this.prefetching.removeAllElements();
      this.requestedImages.removeAllElements();
      this.loading = false;
   }

   /** Called when the tab is painted: reloads a page cut by a disconnect once the session is back. */
   public final void resume() {
      if (this.stale && GatewayThread.sessionActive && this.current != null) {
         this.stale = false;
         this.openPage(this.current.pageUrl, null, false, true);
      }
   }

   /** The screen size changed: the shown page is laid out again for it, cached pages are dropped. */
   public final void relayout() {
      PageLoader.updateLimits();
      HtmlPage page;
      synchronized (this) {
         // Cached pages were laid out for the old size.
         this.cache.clear();
         this.cacheOrder.removeAllElements();
         page = this.current;
      }

      if (page == null || !page.loaded) {
         return;
      }

      // The old page stays shown while a copy is laid out from the same lines on the calling
      // thread.
      HtmlPage fresh = new HtmlPage(this.canvas, this, page.pageUrl, page.pageName);
      fresh.lines = page.lines;
      try {
         fresh.layout(Image.createImage(1, 1).getGraphics());
      } catch (Exception e) {
         // If the layout fails, the old one stays shown.
         return;
      }

      synchronized (this) {
         // A navigation made during layout wins, and the fresh copy is thrown away.
         if (this.current == page) {
            this.current = fresh;
            this.pending = false;
         }
      }

      this.loadImages(fresh);
   }

   /** Drops the laid-out pages kept for Back and prefetching, e.g. while the tab is not shown. */
   public final synchronized void release() {
      this.cache.clear();
      this.cacheOrder.removeAllElements();
   }
}
