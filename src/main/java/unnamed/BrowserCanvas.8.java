package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import main.Main;

public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
   public static String title;
   public static int connectionMode;
   public static String bannerText;
   public static int contentWidth;
   private static int bodyHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int fontSize;
   public static int contentHeight;
   public static boolean connected;
   public static SettingsPacket currentScreen2;
   public static SettingsPacket alternateScreen;
   public static Image backgroundImage;
   public static Image iconImage;
   public static String hostName;
   public static String dataPath;
   public static Hashtable imageCache;
   private static Hashtable pendingImages;
   public static int contentTop;
   public static int contentRight;
   public static int rowCount;
   public static int columnCount;
   public static int topOffset;
   public static int avatarLevel;
   public static int imageSize;
   private static boolean cacheLoaded;
   public static int currentState;
   private static String cachedToken;
   private static int pendingCount;
   public static String errorText;
   public static int currentScreen;
   private static String chatRoomName;
   private boolean keysEnabled;
   private Hashtable defaultsTable;
   public DisplayManager flowState;
   public MenuList dataStore;
   public GatewayThread commandSender;
   public AlertSettings alertSettings;
   public PrivacySettings bannerPanel;
   public Display display;
   public boolean hasMenu;
   public MenuView currentForm;
   public MenuView errorDialog;
   public int alignment;
   public int lastPresence;
   public Hashtable imageMap;
   public int pageIndex2;
   public Record groupBuddy;
   public Record currentBuddy;
   public Vector items;
   public Vector chatItems;
   public Vector history;
   public Vector contactItems;
   public Vector buffer;
   public Vector formItems;
   public boolean exiting;
   public InputHelper batch;
   private InputHelper cameraHelper;
   private SoundPlayer pageStore;
   public ScreenState activeBox;
   public ScreenState bottomBox;
   public Vector favouriteIds;
   private Main midlet;
   private Command backCommand;
   private Command activeCommand;
   private Command openSettingsCommand;
   private TextBox chatInputBox;
   public DisplayHelper alertHandler;
   public static ArrowNavigator mediaPlayer;

   // Tries the system properties that different handsets use for the subscriber id.
   private static String readImsi() {
      String imsi = "";

      try {
         imsi = System.getProperty("IMSI");
         // A property can come back as null, the text "null", empty or a single space depending on
         // the handset, so each of these counts as missing and the next name is tried.
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("com.nokia.mid.mobinfo.IMSI");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("com.nokia.mid.imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("phone.imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("IMSI");
         }
      } catch (Exception e) {
      }

      // This method never returns null, so callers may compare the result directly.
      if (imsi == null) {
         imsi = "";
      }

      return imsi;
   }

   private void checkIn(String query) {
      String url = new StringBuffer(String.valueOf(StringTable.getString("/sites/index.php?c=location&a=checkin&v=midlet&f=", null))).append(query).toString();

      this.requestPage(url, null, true, true, null);
   }

   private void showInputScreen(String text) {
      this.currentState = 57;
      this.currentForm = new MenuView(StringTable.getString(11), 57, text, this.dataStore.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   public final void selectItem(String reply) {
      // A reply of two characters or fewer is taken to mean no room list. The session is closed
      // and the caption of the first type-0 item of a state-62 form is kept as the room name. A
      // longer reply is expected as "[a,b,...]", and the text between the first "[" and the last
      // character is split on commas.
      if (reply.length() <= 2) {
         this.showForm(1, StringTable.getString(264));
         this.commandSender.closeSession();
         MenuView form = this.currentForm;

         String roomName = null;
         for (int index = 0; index < form.getItemCount(); ++index) {
            if (form.getItemType(index) == 0 && form.type == 62) {
               Cell cell = (Cell)form.items.elementAt(index);
               roomName = cell.caption;
               break;
            }
         }

         chatRoomName = roomName;
         this.alertHandler.update(6, 3);
      } else {
         this.alertHandler.update(9, 3);
         this.currentState = 62;
         reply = reply.substring(reply.indexOf("[") + 1, reply.length() - 1);
         Vector names = StringTable.split(reply, ",");
         this.currentForm = new MenuView(StringTable.getString(247), 62, null, names);
      }

      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   private void showSettings() {
      this.currentState = 23;
      this.currentForm = new MenuView(StringTable.getString(158), 23, null, null);
      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   private void showProfile() {
      this.currentState = 52;
      this.currentForm = new MenuView(StringTable.getString(15), 52, null, this.dataStore.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   private void showHome() {
      this.currentState = 1;
      this.currentForm = new MenuView(StringTable.getString(372), 1, null, this.dataStore.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   private void addEntry(String name, byte code) {
      Record entry = new Record(name, 1, 1, 0);
      if (findItemById(code) != null) {
         entry.setValue(-1, name, code, 0);
         this.flowState.addRecord(entry, codeToKey(code), 1);
      } else {
         entry.setValue(57, name, 0, 0);
         this.flowState.addRecord(entry, 1, 1);
      }

      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   private void toggleBookmark() {
      int slot;
      if ((slot = this.flowState.findSlot(2)) != -1) {
         this.flowState.removeAt(slot);
      } else {
         this.flowState.addSlot(2, null, null, true);
         this.commandSender.sendStateChange((byte)1);
      }

      RmsStorage.touch(17, 1);
      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   public final void requestPage(String url, String postData, boolean replace, boolean reload, PageLoader loader) {
      synchronized(this.flowState) {
         if (url == null) {
            return;
         }

         // URLs starting with "P" are passed on as they are. All other URLs are normalized first.
         if (!url.startsWith("P")) {
            url = StringTable.normalize(url);
         }

         PageLoader pageLoader = loader;
         int pageIndex;
         if (loader == null) {
            pageIndex = -1;
         } else {
            pageIndex = this.flowState.indexOfPage(loader);
         }

         if (pageLoader == null) {
            pageLoader = new PageLoader(this, this.commandSender);
         }

         // A loader without a slot gets one first. If addSlot refuses, nothing is opened.
         if (pageIndex == -1) {
            if (this.flowState.addSlot(7, null, pageLoader, replace) == false) {
               return;
            }

            this.flowState.indexOfPage(pageLoader);
         } else if (replace) {
            this.flowState.removeAt(pageIndex);
         }

         pageLoader.openPage(url, postData, false, reload);
      }

      this.clearDialogs();
      this.addRedrawFlags(2147483647);
   }

   public final void flushPending() {
      if (this.flowState != null) {
         this.flowState.release();
      }

   }

   public final void dial(String number) {
      try {
         // The MIDlet exits only when the platform says it must close before placing the call. A
         // false result leaves the application running.
         if (!((MIDlet)this.midlet).platformRequest("tel:" + number)) {
            return;
         }

         ((MIDlet)this.midlet).notifyDestroyed();
      } catch (Exception e) {
         this.addItem(StringTable.getString(315), this.currentScreen, StringTable.getString(120), this.currentState, 21, -1);
      }
   }

   private void showCompose() {
      this.currentScreen = 7;
      this.clearDialogs();
      this.clearSoftKeys();
      this.chatInputBox.setString("");
      this.display.setCurrent(this.chatInputBox);
      this.activeCommand = this.backCommand;
   }

   public final void setCommandVisible(boolean visible, boolean unused) {
      this.chatInputBox.removeCommand(this.openSettingsCommand);
      if (visible) {
         this.chatInputBox.addCommand(this.openSettingsCommand);
      }

   }

   public static String buildImageUrl(String path) {
      if (path.startsWith("http")) {
         return path;
      } else {
         return new StringBuffer(String.valueOf(RmsStorage.profile.getStringField((short)9))).append(path).append("?w=").append(imageSize).append("&h=").append(imageSize).append("&a=1&c=1").toString();
      }
   }

   public static String buildSizedImageUrl(String path, int width, int height) {
      if (path.startsWith("http")) {
         return path;
      } else {
         return new StringBuffer(String.valueOf(RmsStorage.profile.getStringField((short)9))).append(path).append("?w=").append(width).append("&h=").append(height).append("&a=1&c=1").toString();
      }
   }

   public final void clearAll() {
      StringTable.releaseAll();
      this.dataStore.loadGradients();
      this.flowState.reset();
      this.bannerPanel.clear();
      imageCache.clear();
   }

   public static Image loadImageFromStore(String url, boolean large) {
      RecordStore store = null;
      Image image = null;
      byte[] record = (byte[])null;
      String stamp = null;
      synchronized(imageCache) {
         if (!imageCache.containsKey(url)) {
            return null;
         }

         // An empty store name marks a URL saved with no data, so a built-in placeholder image is
         // returned instead of opening a store. The identity check relies on the literal "" put by
         // saveImage.
         if (imageCache.get(url) == "") {
            return large ? StringTable.lookup(132) : Image.createImage(StringTable.lookup(129), 108, 12, 12, 12, 0);
         }

         try {
            store = RecordStore.openRecordStore(imageCache.get(url).toString(), false);
            record = store.getRecord(1);
            if (record == null) {
               return null;
            }

            image = Image.createImage(record, 0, record.length);
            // Refresh the last-used time, which eviction sorts by.
            stamp = Long.toString((new Date()).getTime());
            // Record 2 holds the last-used time in milliseconds as decimal text. readTimestamp
            // parses it back for eviction order.
            store.setRecord(2, stamp.getBytes(), 0, stamp.getBytes().length);
         } catch (Exception e) {
            return null;
         } finally {
            closeStore(store);
         }

         return image;
      }
   }

   public final boolean saveImage(String path, byte[] data) {
      synchronized(imageCache) {
         String stamp = Long.toString((new Date()).getTime());
         RecordStore store = null;

         String url;
         if (path.startsWith("http")) {
            url = path;
         } else {
            url = buildImageUrl(path);
         }

         String storeName;
         if (data != null) {
            // Each image gets its own store, named from the current millisecond. Record 1 holds
            // the image bytes and record 2 the stamp, the layout loadImageFromStore and
            // readTimestamp expect.
            storeName = new StringBuffer("i").append(stamp).toString();

            try {
               store = RecordStore.openRecordStore(storeName, true);
               store.addRecord(data, 0, data.length);
               store.addRecord(stamp.getBytes(), 0, stamp.length());
            } catch (RecordStoreFullException e) {
               closeStore(store);
               if (imageCache.isEmpty()) {
                  return false;
               }

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               evictOldest();
               return this.saveImage(path, data);
            } catch (Exception e) {
               closeStore(store);

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               return false;
            } finally {
               closeStore(store);
            }

            try {
               // Store "40" indexes saved images as pairs of UTF strings: the URL, then the store
               // name.
               store = RecordStore.openRecordStore("40", true);
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
               DataOutputStream dataStream = new DataOutputStream(byteStream);
               dataStream.writeUTF(url);
               dataStream.writeUTF(storeName);
               dataStream.flush();
               dataStream.close();
               store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            } catch (RecordStoreFullException e) {
               closeStore(store);
               if (imageCache.isEmpty()) {
                  return false;
               }

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               evictOldest();
               return this.saveImage(path, data);
            } catch (Exception e) {
               closeStore(store);

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               return false;
            } finally {
               closeStore(store);
            }
         } else {
            // A null data array still records the URL, but with an empty store name that
            // loadImageFromStore maps to a placeholder.
            storeName = "";
         }

         imageCache.put(url, storeName);
         storeImage(path, data);
         return true;
      }
   }

   public final void notifyUser(String chatText, String text) {
      // Nothing is sent while message 922 is pending. Chat text takes precedence over plain text.
      if (!this.commandSender.hasMessage((short)922)) {
         if (chatText != null) {
            this.commandSender.sendChatMessage(chatText);
         } else {
            this.commandSender.sendTextMessage(text);
         }
      }

   }

   // Drops the older half of the cached images.
   private static void evictOldest() {
      synchronized(imageCache) {
         Vector entries = new Vector();

         String key;
         // Each cache entry is read from its own store and inserted in timestamp order as keys are
         // enumerated, so the vector ends up oldest first. A store whose stamp cannot be read
         // counts as time 0 and sorts to the front.
         for(Enumeration keys = imageCache.keys(); keys.hasMoreElements(); insertSorted(entries, new StoreEntry(key, imageCache.get(key).toString(), readTimestamp(imageCache.get(key).toString())))) {
            key = keys.nextElement().toString();
         }

         // With 7 entries, half is 3, so the 3 least recently used are dropped. A single entry
         // gives 0, so nothing is evicted.
         int half = entries.size() / 2;

         for(int index = 0; index < half; ++index) {
            StoreEntry entry = (StoreEntry)entries.elementAt(index);

            try {
               // Deleting the store may fail, for example if it is already gone. The key is still
               // removed so the cache never points at a store that failed to delete.
               RecordStore.deleteRecordStore(entry.path);
            } catch (Exception e) {
            }

            imageCache.remove(entry.key);
         }

         StringTable.compact();
      }
   }

   private static long readTimestamp(String storeName) {
      long timestamp = 0L;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         String text = new String(store.getRecord(2));
         timestamp = Long.parseLong(text);
      } catch (Exception e) {
      } finally {
         closeStore(store);
      }

      return timestamp;
   }

   // Binary insertion keeping the vector ordered by timestamp, oldest first.
   private static void insertSorted(Vector entries, StoreEntry entry) {
      int low = 0;
      int high = entries.size();
      if (high == 0) {
         entries.insertElementAt(entry, 0);
      } else {
         StoreEntry other = (StoreEntry)entries.elementAt(0);
         // The first and last elements are checked before searching, so the common cases of a new
         // oldest or newest entry skip the binary search.
         if (entry.timestamp < other.timestamp) {
            entries.insertElementAt(entry, 0);
         } else {
            other = (StoreEntry)entries.elementAt(high - 1);
            if (entry.timestamp > other.timestamp) {
               entries.insertElementAt(entry, high);
            } else {
               // Invariant: entries[low] is not newer than entry and entries[high] is not older,
               // so the insert goes right after low. An equal stamp is placed before the first
               // element with that stamp.
               while(high > low + 1) {
                  int middle = low + (high - low) / 2;
                  other = (StoreEntry)entries.elementAt(middle);
                  if (entry.timestamp > other.timestamp) {
                     low = middle;
                  } else {
                     high = middle;
                  }
               }

               entries.insertElementAt(entry, low + 1);
            }
         }
      }
   }

   private void initSession(String userName, String password) {
      this.dataStore.initItems();
      this.bottomBox = new ScreenState(this, 5, StringTable.getString(83));
      this.bottomBox.show();
      // A different user name than the stored profile wipes the cached menu stores and stores "43"
      // and "44". The same user only has them rebuilt if loading fails while errorText is set.
      if (!userName.toLowerCase().equals(RmsStorage.profile.getStringField((short)1))) {
         MenuList.deleteStores();

         try {
            RecordStore.deleteRecordStore("43");
            RecordStore.deleteRecordStore("44");
            this.flowState.clear();
         } catch (Exception e) {
         }
      } else if (errorText != null && (!this.dataStore.loadHeaders() || !this.dataStore.loadItems())) {
         MenuList.deleteStores();
         this.dataStore.initItems();
      }

      this.batch = new InputHelper();
      this.cameraHelper = new InputHelper();
      this.favouriteIds = new Vector();
      this.keysEnabled = true;
      this.flowState.removeAt(0);
      this.commandSender.sendSessionInfo(userName, password);
      this.addRedrawFlags(2147483647);
   }

   public final synchronized void resetSession(boolean reconnect) {
      // This runs at most once per active session. The flag is cleared below, so repeated calls
      // return at once.
      if (!GatewayThread.sessionActive) {
         return;
      }

      if (this.commandSender.serverShutdown) {
         ((MIDlet)this.midlet).notifyDestroyed();
      }

      this.closeFirstMenu();
      this.clearDialogs();
      this.flowState.removeAt(this.flowState.activeIndex);
      this.exiting = true;
      GatewayThread.sessionActive = false;
      // The current presence is kept so it can be restored after reconnecting, and 99 is set in
      // the meantime.
      this.lastPresence = this.alignment;
      this.alignment = 99;
      this.commandSender.buddyNames.removeAllElements();
      this.commandSender.ignoreNames.removeAllElements();
      this.commandSender.releaseConnection();
      this.commandSender.retryStage = 1;
      this.commandSender.pendingReply = null;
      this.dataStore.removeUserItems();
      DisplayManager manager = this.flowState;
      String message = StringTable.getString(102);
      synchronized(manager.bindings) {
         int count = manager.bindings.size();

         for(int index = 0; index < count; ++index) {
            // Slots 3 to 6 get the disconnect message in red (0xFF0000). Slots 4 and 5 are also
            // marked not ready.
            switch(((Binding)manager.bindings.elementAt(index)).slot) {
            case 3:
               ((Binding)manager.bindings.elementAt(index)).source.update(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
               break;
            case 4:
            case 5:
               ((Binding)manager.bindings.elementAt(index)).source.update(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
               ((Binding)manager.bindings.elementAt(index)).source.ready = false;
               break;
            case 6:
               ((Binding)manager.bindings.elementAt(index)).source.update(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
            }
         }
      }

      this.bannerPanel.locked = true;
      manager = this.flowState;
      synchronized(manager.bindings) {
         int count = manager.bindings.size();
         int index = 0;

         while(true) {
            if (index >= count) {
               break;
            }

            if (((Binding)manager.bindings.elementAt(index)).slot == 7) {
               ((Binding)manager.bindings.elementAt(index)).target.refresh();
            }

            ++index;
         }
      }

      // On reconnect the sender is paused and a one-shot ping is scheduled after waitMillis to try
      // again.
      if (reconnect) {
         this.bottomBox = new ScreenState(this, 5, StringTable.getString(265));
         this.bottomBox.show();
         this.commandSender.paused = true;
         this.commandSender.pingTimer = new Timer();
         this.commandSender.pingTimer.schedule(new PingTask(this.commandSender), this.commandSender.waitMillis);
      }

      this.commandSender.clearQueues();
      this.display.setCurrent(this);
      this.addRedrawFlags(2147483647);
   }

   protected final void sizeChanged(int width, int height) {
      if (Main.fullScreenFlags[1]) {
         height -= avatarLevel;
         screenHeight = height;
         bodyHeight = height;
         mediaPlayer.layout(width, height - 60);
      }

      try {
         // Layout is only recomputed when a width was already known and the canvas width has
         // changed. The first call or a height-only change just triggers the redraw in the finally
         // block.
         if (screenWidth != 0 && screenWidth != this.getWidth()) {
            screenWidth = width;
            screenHeight = height;
            // Content edges sit 4 pixels inside the screen. For example, height 320 with fontSize
            // 20 gives contentHeight 300 and contentTop 296.
            contentTop = contentHeight = screenHeight - fontSize;
            contentRight = screenWidth;
            --contentTop;
            --contentRight;
            --contentTop;
            --contentRight;
            --contentTop;
            --contentRight;
            --contentTop;
            --contentRight;
            this.alertSettings.width = width - 4;
            this.alertSettings.height = screenHeight - fontSize - 4;
            PageLoader.contentWidth = contentWidth - 4 - 4;
            PageLoader.contentHeight = bodyHeight - fontSize - 4;
            if (this.alertSettings != null) {
               this.alertSettings.setInteractive(this.hasMenu);
            }

            this.dataStore.viewWidth = contentHeight - 4;
            this.dataStore.viewHeight = width - 4;
            // Open forms and dialogs are dropped rather than relaid out, so they are rebuilt at
            // the new size.
            if (this.currentForm != null) {
               this.currentForm = null;
            }

            if (this.errorDialog != null) {
               this.errorDialog = null;
            }

            if (this.bannerPanel != null) {
               this.bannerPanel.relayout();
            }

            if (this.flowState != null) {
               this.flowState.relayoutAll();
               int count = this.flowState.bindings.size();

               for(int index = 0; index < count; ++index) {
                  // A failed relayout of one binding does not stop the others.
                  try {
                     this.flowState.getBinding(index).relayout();
                  } catch (Exception e) {
                  }
               }
            }

            if (this.activeBox != null) {
               this.activeBox.relayout();
               this.bottomBox.relayout();
               return;
            }
         }

      } catch (Exception e) {
      } finally {
         this.addRedrawFlags(2147483647);
      }

   }

   public final void vibrate(int duration) {
      try {
         this.display.vibrate(500);
      } catch (Exception e) {
      }

   }

   public final void cacheImage(int kind, String key, String name, String category, byte[] data) {
      synchronized(this.imageMap) {
         Image image = null;
         Image[] images = null;
         if (name != null) {
            name = name.trim();
         }

         if (this.defaultsTable == null) {
            this.defaultsTable = StringTable.loadTable("allemo");
         }

         ImageSet imageSet;
         // Only keys not yet in the table are decoded and stored. If the table cannot be loaded,
         // nothing is cached.
         if (this.defaultsTable == null || this.defaultsTable.get(key) != null) {
            return;
         }

         // Kinds 0 to 2 are single images, kind 3 is an image list whose first image is shown, and
         // kind 4 is an image with a data block. A decode failure still stores the entry with a
         // null image.
         switch(kind) {
         case 0:
         case 1:
         case 2:
            try {
               image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
            break;
         case 3:
            try {
               images = decodeImages(data);
               if (images != null && images.length > 0 && images[0] != null) {
                  image = images[0];
               }
            } catch (Exception e) {
            }
            break;
         case 4:
            try {
               image = (Image)decodeImageAndStream(data)[0];
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         imageSet = new ImageSet(kind, key, name, category, image, images, data, data);
         this.defaultsTable.put(key, imageSet);
         storeItem(imageSet, false);
      }
   }

   public final boolean isImageCacheEmpty() {
      return StringTable.isEmpty(this.defaultsTable);
   }

   // Reads a count followed by that many length-prefixed images.
   public static Image[] decodeImages(byte[] data) {
      try {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            // Each image needs at least its 4-byte length prefix, so the count is checked against
            // the remaining bytes divided by 4.
            int count = readBoundedInt(dataStream, 4);
            Image[] images = new Image[count];

            for(int index = 0; index < count; ++index) {
               // Each image length is checked against the bytes still left, one byte per unit.
               byte[] imageData = new byte[readBoundedInt(dataStream, 1)];
               // A single read may return fewer bytes than asked for. A short read leaves the tail
               // of the array zeroed, and createImage then throws, which the catch below turns
               // into null.
               dataStream.read(imageData, 0, imageData.length);
               images[index] = Image.createImage(imageData, 0, imageData.length);
            }

            return images;
         } catch (Exception e) {
            return null;
         } finally {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }

         }
      } catch (Throwable thrown) {
         // Anything thrown while closing the streams is passed on through rethrow. Decoding errors
         // inside the inner try return null instead.
         throw rethrow(thrown);
      }
   }

   // Reads a length-prefixed image followed by a length-prefixed data block.
   public static Object[] decodeImageAndStream(byte[] data) {
      try {
         Object[] parts = new Object[2];
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            // The image block and the data block each carry their own checked length, read in that
            // order.
            byte[] block = new byte[readBoundedInt(dataStream, 1)];
            dataStream.read(block, 0, block.length);
            parts[0] = Image.createImage(block, 0, block.length);
            block = new byte[readBoundedInt(dataStream, 1)];
            dataStream.read(block, 0, block.length);
            parts[1] = new ByteArrayInputStream(block);
         } catch (Exception e) {
            // On any decoding failure the whole result is null, never a half-filled array, so
            // callers indexing [0] must handle null.
            return null;
         } finally {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }

         }

         return parts;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Reads a count or length that must fit in the bytes still left, each item taking unitSize bytes.
   private static int readBoundedInt(DataInputStream dataStream, int unitSize) throws IOException {
      int value = dataStream.readInt();
      // The count or length must be non-negative and fit in the bytes still unread, so a corrupt
      // or truncated header fails here with an IOException instead of allocating a huge array.
      // With 40 bytes left and unitSize 4, at most 10 items are accepted.
      if (value < 0 || value > dataStream.available() / unitSize) {
         throw new IOException();
      }

      return value;
   }

   public final void putImage(String key, Image image) {
      synchronized(this.imageMap) {
         this.imageMap.put(key, new ImageSet(1, key, null, StringTable.getString(218), image, null, null, null));
         this.batch.add(StringTable.getString(218), image, key);
      }
   }
}
