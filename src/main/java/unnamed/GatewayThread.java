package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.Main;

/**
 * The network thread. Requests from the canvas are queued as SettingsPacket frames (ids in
 * stubs/PROTOCOL.md) and sent by this thread over a ConnectionFactory; every frame the server
 * sends is handed to the hook that takes it: the canvas, the contact list (MenuList), the tab
 * manager (DisplayManager) and its chats (ChatTarget), the rooms panel (RoomList), the
 * alerts panel (AlertList) and RmsStorage. A dropped connection shows the disconnected state
 * (BrowserCanvas.resetSession) and is retried by a PingTask after waitMillis.
 */
public final class GatewayThread extends Thread {

   /** Connected and logged in. */
   public static boolean sessionActive;
   /** Logged in; logging out (300) is only sent then. */
   public static boolean loggedIn;
   /** Server feature flag from the hello reply: shows the HOME menu item. */
   public static boolean extraMenu;
   /** Socket gateway host (connection form, state 13). */
   public static String gatewayHost;
   /** Gateway port, as typed in the connection form. */
   public static String gatewayPort;
   /** HTTP gateway base URL, ending in "/". */
   public static String gatewayUrl;

   /** Base delay before a reconnect attempt; it grows with retryStage. */
   private static final long RETRY_MILLIS = 5000L;
   /** Poll interval of the HTTP gateway while the user is active, and while idle. */
   private static final long POLL_MILLIS = 5000L;
   /**
    * The idle poll is used while BrowserCanvas.timerTick is nonzero.
    */
   private static final long IDLE_POLL_MILLIS = 30000L;

   /** A connection attempt is running and the hello reply has not arrived yet. */
   public boolean connecting;
   /** A reconnect or contact-list refresh (sync) is running. */
   public boolean syncing;
   /** Sending is held back until a PingTask resumes the thread after a drop. */
   public boolean paused;
   /** The server announced it shuts down: the application ends with the connection. */
   public boolean serverShutdown;
   /** Reconnect attempts since the last working session; waitMillis grows with it. */
   public int retryStage = 1;
   /** The request sent last whose reply is still awaited. */
   public SettingsPacket pendingReply;
   /** Timer of the scheduled reconnect (PingTask). */
   public Timer pingTimer;
   /** Delay before the next reconnect attempt. */
   public long waitMillis = RETRY_MILLIS;
   /** Rooms left with 704 whose confirmation has not arrived; their messages are dropped. */
   public Vector buddyNames = new Vector();
   /** Group chats left with 755 whose confirmation has not arrived; their messages are dropped. */
   public Vector ignoreNames = new Vector();

   private BrowserCanvas canvas;
   private Main midlet;
   private MenuList contacts;
   private DisplayManager windows;
   private Vector queue = new Vector();
   /** Requests awaiting a reply with their own id, by id. */
   private Hashtable awaiting = new Hashtable();
   /** Tagged fetches (922) and uploads (510) by tag, so the reply finds its page. */
   private Hashtable inFlight = new Hashtable();
   /**
    * Tags start at 1 and only grow.
    */
   private int nextTag = 1;
   private ConnectionFactory link;
   /** HTTP session id from the hello reply; 0 before it. */
   private long sessionId;
   /**
    * This stays 60 s until a hello reply sets it.
    */
   private long keepAliveMillis = 60000L;
   private boolean wantConnect;
   private boolean pollDue;
   /** The hello reply arrived on the current connection. */
   private boolean helloDone;
   /** The user asked for this connection (sendSimple(2)): the hello reply leads to the next screen. */
   private boolean helloRequested;
   /** The HTTP fallback was tried for the current connection setting. */
   private boolean fallbackTried;
   /** Log in again with the last credentials once the hello reply arrives. */
   private boolean relogin;
   /** Logout (300) was sent: the application ends with the reply or the connection. */
   private boolean loggingOut;
   /** The application was told to end. */
   private boolean finished;
   /**
    * These credentials are kept for relogin after a dropped session.
    */
   private String sessionUser;
   private String sessionPassword;
   private String registerUser;
   private String registerPassword;

   public GatewayThread(BrowserCanvas canvas, Main midlet, MenuList contacts, DisplayManager windows) {
      this.canvas = canvas;
      this.midlet = midlet;
      this.contacts = contacts;
      this.windows = windows;
      loadConnection();
   }

   // Store "25" keeps the gateway that worked last: host, port and URL, one a line. The transport
   // that worked is setting 10, which the canvas reads into connectionMode.
   private static void loadConnection() {
      // Fewer than three lines leaves the static defaults untouched, and empty lines become null.
      String saved = RmsStorage.readStringRecord("25");
      if (saved == null) {
         return;
      }
      Vector lines = new Vector();
      int start = 0;
      int end;
      while ((end = saved.indexOf('\n', start)) >= 0) {
         lines.addElement(saved.substring(start, end));
         start = end + 1;
      }
      lines.addElement(saved.substring(start));
      if (lines.size() < 3) {
         return;
      }
      gatewayHost = emptyToNull((String) lines.elementAt(0));
      gatewayPort = emptyToNull((String) lines.elementAt(1));
      gatewayUrl = emptyToNull((String) lines.elementAt(2));
   }

   private static String emptyToNull(String s) {
      return s.length() == 0 ? null : s;
   }

   private static void saveConnection() {
      StringBuffer sb = new StringBuffer();
      sb.append(gatewayHost == null ? "" : gatewayHost).append('\n');
      sb.append(gatewayPort == null ? "" : gatewayPort).append('\n');
      // The layout must match loadConnection: host, port and URL, one per line, with null saved as
      // an empty line.
      sb.append(gatewayUrl == null ? "" : gatewayUrl);
      BrowserCanvas.saveRecord("25", sb.toString());
   }

   // ------------------------------------------------------------------------------------------
   // The thread

   public final void run() {
      while (true) {
         ConnectionFactory connection;
         synchronized (this) {
            // Paused holds back sending even when packets are queued. The thread only leaves this
            // loop through reconnect, which clears paused and sets wantConnect.
            while (this.paused || (this.queue.isEmpty() && !this.pollDue && !this.wantConnect)) {
               try {
                  // Paused, a PingTask is due after waitMillis. The host's timer can miss a task
                  // scheduled just as its thread starts, so a wait that ends unwoken reconnects too.
                  long since = System.currentTimeMillis();
                  // While paused, the wait is bounded at waitMillis plus one second, so with
                  // waitMillis at 10000 it gives up after 11000 ms. Otherwise wait(0) sleeps until
                  // a notify from enqueue, onIdle, reconnect or connectionLost.
                  this.wait(this.paused ? this.waitMillis + 1000L : 0L);
                  // The elapsed time is checked because an early notify (for example a request
                  // queued while paused) ends the wait too soon. That case loops back and waits
                  // again, and only a wait that ran its full length reconnects here.
                  if (this.paused && System.currentTimeMillis() - since >= this.waitMillis + 1000L) {
                     this.reconnect();
                  }
               } catch (InterruptedException e) {
               }
            }
            // The reconnect request is consumed here. A closed or missing link below leads to
            // connect.
            this.wantConnect = false;
            connection = this.link;
         }
         // connect runs outside the lock because opening can block. The callbacks received and
         // connectionLost need the lock meanwhile.
         if (connection == null || !connection.isOpen()) {
            connection = this.connect();
            if (connection == null) {
               // A failed open was either reported through connectionLost or simply returned. In
               // both cases the thread goes back to waiting.
               continue;
            }
         }
         SettingsPacket[] batch;
         boolean expectReply = false;
         synchronized (this) {
            // The queue is copied and emptied under the lock, and the batch is sent outside it, so
            // enqueue never waits on network I/O.
            batch = new SettingsPacket[this.queue.size()];
            this.queue.copyInto(batch);
            this.queue.removeAllElements();
            this.pollDue = false;
            for (int i = 0; i < batch.length; i++) {
               // awaiting is keyed by id, so a second request with the same id replaces the first.
               // pendingReply ends up as the last reply-expecting packet of the batch.
               if (expectsReply(batch[i].id)) {
                  this.awaiting.put(new Short(batch[i].id), batch[i]);
                  this.pendingReply = batch[i];
                  expectReply = true;
               }
               // A 930 ping asks the transport to wait for an answer, but it is not tracked in
               // awaiting or pendingReply.
               if (batch[i].id == 930) {
                  expectReply = true;
               }
            }
         }
         // A socket has nothing to send for a poll; HTTP sends an empty body.
         if (batch.length == 0 && connection.getMode() == 2) {
            continue;
         }
         try {
            connection.send(batch, expectReply);
            // Each send re-arms the idle timer with the interval for the current mode and login
            // state.
            connection.setIdleMillis(this.idleMillis(connection));
         } catch (Exception e) {
            // The connection reported the loss through connectionLost.
         }
      }
   }

   // Opens the transport chosen by BrowserCanvas.connectionMode; the hello frame goes first.
   private ConnectionFactory connect() {
      int mode = BrowserCanvas.connectionMode;
      String address = mode == 1 ? httpAddress() : socketAddress();
      this.connecting = true;
      ConnectionFactory connection = new ConnectionFactory(this, mode, address, this.keepAliveMillis);
      synchronized (this) {
         // The new connection becomes link before it opens, so callbacks from any earlier
         // connection fail the connection != link checks from here on.
         this.link = connection;
         this.helloDone = false;
         this.sessionId = 0;
      }
      if (address == null) {
         BrowserCanvas.appendLog("no gateway address", false);
         // The failure is reported with the new link, so it takes the normal path: link is
         // cleared, then the user is told or a retry is scheduled.
         this.connectionLost(connection);
         return null;
      }
      if (!connection.open()) {
         return null;
      }
      SettingsPacket hello = new SettingsPacket((short) 2);
      hello.putField(new PacketField((short) 1, BrowserCanvas.appVersion == null ? "" : BrowserCanvas.appVersion));
      hello.putField(new PacketField((short) 2, BrowserCanvas.userAgent == null ? "" : BrowserCanvas.userAgent));
      hello.putField(new PacketField((short) 3, RmsStorage.profile.getStringField((short) 6)));
      hello.putField(new PacketField((short) 4, (byte) mode));
      Vector log = BrowserCanvas.loadLog();
      if (log.size() > 0) {
         String[] lines = new String[log.size()];
         log.copyInto(lines);
         hello.putField(new PacketField((short) 5, lines));
      }
      synchronized (this) {
         // The hello goes in front of anything queued while disconnected, such as a login waiting
         // for the connection, so the server always sees hello first.
         this.queue.insertElementAt(hello, 0);
      }
      return connection;
   }

   private static String socketAddress() {
      if (gatewayHost == null || gatewayHost.length() == 0 || gatewayPort == null || gatewayPort.length() == 0) {
         return null;
      }
      return new StringBuffer("socket://").append(gatewayHost).append(':').append(gatewayPort).toString();
   }

   // gatewayUrl with the port of the connection form when the URL has none, and the session id.
   private String httpAddress() {
      if (gatewayUrl == null || gatewayUrl.length() == 0) {
         return null;
      }
      String url = gatewayUrl;
      if (!url.startsWith("http://") && !url.startsWith("https://")) {
         url = new StringBuffer("http://").append(url).toString();
      }
      if (gatewayPort != null && gatewayPort.length() > 0) {
         // The scheme is always present by now, so "//" is found and the host part runs from there
         // to the next slash or the end.
         int hostStart = url.indexOf("//") + 2;
         int slash = url.indexOf('/', hostStart);
         if (slash < 0) {
            slash = url.length();
         }
         if (url.substring(hostStart, slash).indexOf(':') < 0) {
            url = new StringBuffer(url.substring(0, slash)).append(':').append(gatewayPort).append(url.substring(slash)).toString();
         }
      }
      if (this.sessionId != 0) {
         url = new StringBuffer(url).append(url.indexOf('?') < 0 ? '?' : '&').append("s=").append(this.sessionId).toString();
      }
      return url;
   }

   // Socket: keep-alive from the hello reply. HTTP: poll often while logged in and the user is
   // active (BrowserCanvas.timerTick 0), less often while idle.
   private long idleMillis(ConnectionFactory connection) {
      // Only a logged-in HTTP connection polls at 5000 ms or 30000 ms. A socket, or HTTP before
      // login, uses the keep-alive from the hello reply, which is 60000 ms until one arrives.
      if (connection.getMode() == 1 && loggedIn) {
         return BrowserCanvas.timerTick == 0 ? POLL_MILLIS : IDLE_POLL_MILLIS;
      }
      return this.keepAliveMillis;
   }

   /**
    * Only these ids go into awaiting and pendingReply. Tagged fetches and uploads (922, 510) are
    * tracked in inFlight instead, and all other requests are visible to hasMessage only while
    * queued.
    */
   private static boolean expectsReply(short id) {
      switch (id) {
      case 200:
      case 204:
      case 205:
      case 207:
      case 208:
      case 209:
      case 210:
      case 212:
      case 406:
      case 409:
      case 700:
      case 707:
      case 713:
      case 716:
      case 754:
      case 906:
      case 950:
      case 951:
      case 960:
      case 970:
         return true;
      default:
         return false;
      }
   }

   /** ConnectionFactory: nothing moved for the idle time; ping the socket or poll over HTTP. */
   public final void onIdle(ConnectionFactory connection) {
      synchronized (this) {
         // Idle events from a replaced connection are ignored.
         if (connection != this.link) {
            return;
         }
         // A socket is kept alive with a queued 930 ping. HTTP instead sets pollDue, which sends
         // an empty batch to collect server frames.
         if (connection.getMode() == 2) {
            this.queue.addElement(new SettingsPacket((short) 930));
         } else {
            this.pollDue = true;
         }
         this.notify();
      }
   }

   /**
    * ConnectionFactory: the connection failed or dropped. A logged-in session shows the
    * disconnected state and is retried after waitMillis; a failed retry waits longer; any other
    * failed attempt is reported to the user.
    */
   public final void connectionLost(ConnectionFactory connection) {
      boolean beforeHello;
      synchronized (this) {
         // A connection that connect or releaseConnection has already replaced is stale. Its loss
         // is ignored, so a closed old link never resets the current one or triggers a retry.
         if (connection != this.link) {
            return;
         }
         this.link = null;
         // beforeHello must be read under the lock before helloDone is reset, because it decides
         // whether the HTTP fallback applies.
         beforeHello = !this.helloDone;
         this.helloDone = false;
         this.sessionId = 0;
      }
      // Once the application is ending, losses are no longer reported or retried.
      if (this.finished) {
         return;
      }
      // A login stays wanted until it works or is given up (Cancel): Options then offers the
      // offline menu (Synchronize: try again now; Log out).
      this.connecting = this.sessionUser != null;
      this.syncing = false;
      if (this.serverShutdown || this.loggingOut) {
         this.exit();
         return;
      }
      // A socket that cannot be opened falls back to the HTTP gateway once, if one is set;
      // handleBack(0) later tells the user that the connection runs over HTTP.
      if (beforeHello && connection.getMode() == 2 && gatewayUrl != null && !this.fallbackTried) {
         this.fallbackTried = true;
         BrowserCanvas.connectionMode = 1;
         synchronized (this) {
            this.wantConnect = true;
            this.notify();
         }
         return;
      }
      // The HTTP fallback failed as well: the next attempt starts again with the transport set up.
      if (this.fallbackTried && connection.getMode() == 1) {
         this.fallbackTried = false;
         BrowserCanvas.connectionMode = RmsStorage.getSettingOrDefault(10) == 1 ? 1 : 2;
      }
      // A session that was running keeps its credentials for relogin and restarts the delay at the
      // 5000 ms base. The canvas shows the disconnected state.
      if (sessionActive) {
         loggedIn = false;
         this.relogin = this.sessionUser != null;
         this.waitMillis = RETRY_MILLIS;
         this.canvas.resetSession(true);
         return;
      }
      if (this.relogin) {
         ++this.retryStage;
         // Each failed relogin waits longer: stage 2 waits 10000 ms, stage 3 waits 15000 ms, and
         // from stage 12 on it stays at the 60000 ms cap.
         this.waitMillis = Math.min(RETRY_MILLIS * this.retryStage, 60000L);
         // Requests from the lost session are dropped before the retry is scheduled. The next
         // connect queues its own hello first.
         this.clearQueues();
         this.schedulePing();
         return;
      }
      // There is no session and no login to repeat, so the attempt is given up and the user gets
      // an error dialog.
      loggedIn = false;
      this.clearQueues();
      this.canvas.closeBusyBox();
      this.canvas.closeStatusStrip();
      this.canvas.addItem(StringTable.text(102), -1, StringTable.text(120), BrowserCanvas.currentState, 2, -1);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Ends the application once (logout reply, server shutdown, or logout without a connection).
   private void exit() {
      // finished is set under the lock, so quit runs once even if both the logout reply and the
      // loss of the connection arrive.
      synchronized (this) {
         if (this.finished) {
            return;
         }
         this.finished = true;
      }
      this.midlet.quit();
   }

   private void schedulePing() {
      synchronized (this) {
         // paused is set before the timer starts, so run holds back sending until the PingTask or
         // the unwoken wait fires.
         this.paused = true;
         // Any earlier timer is cancelled, so only one PingTask is ever pending. A cancelled
         // java.util.Timer cannot schedule again, hence the new one.
         if (this.pingTimer != null) {
            this.pingTimer.cancel();
         }
         this.pingTimer = new Timer();
         this.pingTimer.schedule(new PingTask(this), this.waitMillis);
      }
   }

   /** PingTask: the reconnect delay is over; connect again. */
   public final synchronized void reconnect() {
      // This can be called from the PingTask's timer thread, from run (which already holds this
      // lock) and from sync and sendSimple. Every path clears the timer and the pause.
      if (this.pingTimer != null) {
         this.pingTimer.cancel();
         this.pingTimer = null;
      }
      this.paused = false;
      this.wantConnect = true;
      this.notify();
   }

   // ------------------------------------------------------------------------------------------
   // Queue and control

   private synchronized void enqueue(SettingsPacket packet) {
      // Fetches and uploads get a tag from nextTag (1, 2, 3 and so on) in field 9. Reply 923
      // carries it back, and onFetched uses it to find the request.
      if (packet.id == 922 || packet.id == 510) {
         int tag = this.nextTag++;
         packet.putField(new PacketField((short) 9, tag));
         // Tagged requests stay in inFlight until onFetched receives their reply or clearQueues
         // drops them.
         this.inFlight.put(new Integer(tag), packet);
      }
      this.queue.addElement(packet);
      this.notify();
   }

   /**
    * Queues a frame built elsewhere (PageLoader: page and image fetches, packet 922 with
    * SettingsPacket.extra = the loader). The reply comes back through PageLoader.receive.
    */
   public final void send(SettingsPacket packet) {
      this.enqueue(packet);
   }

   /** True while a packet with this id is queued, being fetched or awaiting its reply. */
   public final synchronized boolean hasMessage(short id) {
      for (int i = 0; i < this.queue.size(); i++) {
         if (((SettingsPacket) this.queue.elementAt(i)).id == id) {
            return true;
         }
      }
      if (this.awaiting.get(new Short(id)) != null) {
         return true;
      }
      Enumeration e = this.inFlight.elements();
      while (e.hasMoreElements()) {
         if (((SettingsPacket) e.nextElement()).id == id) {
            return true;
         }
      }
      return false;
   }

   /** Drops the queued packets with this id and stops waiting for their reply. */
   public final synchronized void removeMessages(short id) {
      // The loop runs backwards so that removing an element does not skip the one after it. Tagged
      // fetches in inFlight are left alone.
      for (int i = this.queue.size() - 1; i >= 0; i--) {
         if (((SettingsPacket) this.queue.elementAt(i)).id == id) {
            this.queue.removeElementAt(i);
         }
      }
      this.awaiting.remove(new Short(id));
      if (this.pendingReply != null && this.pendingReply.id == id) {
         this.pendingReply = null;
      }
   }

   /** Drops everything queued or awaited (after a disconnect). */
   public final synchronized void clearQueues() {
      this.queue.removeAllElements();
      this.awaiting.clear();
      this.inFlight.clear();
      this.pendingReply = null;
      this.pollDue = false;
   }

   /** Closes the transport without reporting a loss. */
   public final void releaseConnection() {
      ConnectionFactory connection;
      synchronized (this) {
         // link is cleared before close, so the loss reported by the closing connection is stale
         // and ignored. Close happens outside the lock.
         connection = this.link;
         this.link = null;
         this.helloDone = false;
         this.sessionId = 0;
      }
      if (connection != null) {
         connection.close();
      }
   }

   /**
    * The user cancelled the progress box. While connecting and not logged in the attempt is
    * abandoned; otherwise the awaited reply is no longer waited for, so the request can be made
    * again.
    */
   public final void signalReady() {
      // Cancelling a first connection attempt drops the retry timer, the pause, the connection and
      // every queued request. Clearing relogin keeps a late hello reply from logging in.
      if (!loggedIn && this.connecting) {
         this.relogin = false;
         this.connecting = false;
         synchronized (this) {
            if (this.pingTimer != null) {
               this.pingTimer.cancel();
               this.pingTimer = null;
            }
            this.paused = false;
         }
         this.releaseConnection();
         this.clearQueues();
         return;
      }
      // Only the latest awaited request is forgotten. Other ids in awaiting still count for
      // hasMessage.
      synchronized (this) {
         if (this.pendingReply != null) {
            this.awaiting.remove(new Short(this.pendingReply.id));
            this.pendingReply = null;
         }
      }
   }

   /**
    * Menu "reconnect/sync": logged in, the contact list is fetched again (415, ends with 416);
    * otherwise the connection is made again at once and the last login repeated.
    */
   public final void sync() {
      this.syncing = true;
      if (loggedIn) {
         this.enqueue(new SettingsPacket((short) 415));
         return;
      }
      // Without a session, a login is repeated after the hello only if credentials were kept from
      // an earlier login.
      this.relogin = this.sessionUser != null;
      // The old link is released before reconnecting, so its loss is ignored and run opens a fresh
      // connection.
      this.releaseConnection();
      this.reconnect();
   }

   /**
    * An empty request. 2: connect again with the transport and address just chosen (states
    * 54/13) and say hello; 300: log out.
    */
   public final void sendSimple(short id) {
      if (id == 2) {
         this.helloRequested = true;
         // A new connection setting gets its own single HTTP fallback.
         this.fallbackTried = false;
         // relogin must be computed before loggedIn is cleared on the next line.
         this.relogin = loggedIn && this.sessionUser != null;
         loggedIn = false;
         this.releaseConnection();
         this.reconnect();
         return;
      }
      if (id == 300) {
         // loggingOut is set before the request is queued, so both the logout reply (300) and a
         // lost connection end the application.
         this.loggingOut = true;
      }
      this.enqueue(new SettingsPacket(id));
   }

   // ------------------------------------------------------------------------------------------
   // Account

   /** Log in (200) with the presence chosen on the login form. */
   public final void login(String user, String password) {
      this.sessionUser = user;
      this.sessionPassword = password;
      SettingsPacket packet = new SettingsPacket((short) 200);
      packet.putField(new PacketField((short) 1, user));
      packet.putField(new PacketField((short) 2, password));
      // A last presence of 0 is sent as 1.
      packet.putField(new PacketField((short) 3, this.canvas.lastPresence == 0 ? 1 : this.canvas.lastPresence));
      packet.putField(new PacketField((short) 4, RmsStorage.profile.getStringField((short) 6)));
      // connecting is only raised when this is a first login, not a login repeated on a live
      // session.
      this.connecting = !loggedIn;
      this.enqueue(packet);
   }

   /** Text style of the chat messages that follow (501). */
   public final void sendTextStyle(String style, int colour, int size) {
      SettingsPacket packet = new SettingsPacket((short) 501);
      if (style != null) {
         packet.putField(new PacketField((short) 1, style));
      }
      packet.putField(new PacketField((short) 2, colour));
      packet.putField(new PacketField((short) 3, size));
      this.enqueue(packet);
   }

   /** The application switched to this language (952). */
   public final void sendLanguage(String language) {
      SettingsPacket packet = new SettingsPacket((short) 952);
      packet.putField(new PacketField((short) 1, language));
      this.enqueue(packet);
   }

   /** Language list (950); the reply becomes menu 57. */
   public final void downloadLanguages(String url) {
      SettingsPacket packet = new SettingsPacket((short) 950);
      packet.putField(new PacketField((short) 1, url));
      this.enqueue(packet);
   }

   /** Language pack (951) from the link of the chosen menu-57 item. */
   public final void downloadLanguagePack(String link) {
      SettingsPacket packet = new SettingsPacket((short) 951);
      packet.putField(new PacketField((short) 1, link));
      this.enqueue(packet);
   }

   /** A request with one text: 204 activation code, 205 mobile, 707 room participants, 704 leave room. */
   public final void sendCommand(short id, String value) {
      SettingsPacket packet = new SettingsPacket(id);
      packet.putField(new PacketField((short) 1, value));
      this.enqueue(packet);
   }

   /** A request with one number: 406 remove contact, 409 remove group. */
   public final void sendCommand(short id, int value) {
      SettingsPacket packet = new SettingsPacket(id);
      packet.putField(new PacketField((short) 1, value));
      this.enqueue(packet);
   }

   /** Answer to the captcha challenge (state 60). */
   public final void verifyCode(String code) {
      SettingsPacket packet = new SettingsPacket((short) 208);
      if (BrowserCanvas.logoText != null) {
         // logoText is the token from the last challenge (showCaptcha, field 1), echoed back with
         // the typed code.
         packet.putField(new PacketField((short) 1, BrowserCanvas.logoText));
      }
      packet.putField(new PacketField((short) 2, code));
      this.enqueue(packet);
   }

   /** Username check: the body of the page goes to BrowserCanvas.selectItem. */
   public final void fetchUrl(String url) {
      SettingsPacket packet = new SettingsPacket((short) 922);
      packet.putField(new PacketField((short) 1, (byte) 0));
      packet.putField(new PacketField((short) 2, url));
      // Purpose 1 in field 4 routes the 923 reply to the username check in onFetched.
      packet.putField(new PacketField((short) 4, 1));
      this.enqueue(packet);
   }

   /** The username is free: ask for the registration form (token and captcha image, 212). */
   public final void requestRegistrationForm() {
      this.enqueue(new SettingsPacket((short) 212));
   }

   /** Creates the account (207); on success the login form is filled with it. */
   public final void register(String user, String password, String mobile, String token, String code) {
      this.registerUser = user;
      this.registerPassword = password;
      SettingsPacket packet = new SettingsPacket((short) 207);
      packet.putField(new PacketField((short) 1, user));
      packet.putField(new PacketField((short) 2, password));
      packet.putField(new PacketField((short) 3, mobile));
      if (token != null) {
         packet.putField(new PacketField((short) 4, token));
      }
      packet.putField(new PacketField((short) 5, code));
      this.enqueue(packet);
   }

   /** Password reminder (209). */
   public final void requestPassword(String mobile) {
      SettingsPacket packet = new SettingsPacket((short) 209);
      packet.putField(new PacketField((short) 1, mobile));
      this.enqueue(packet);
   }

   /** Invites a friend to the service by SMS (210). */
   public final void inviteBySms(String mobile, String name) {
      SettingsPacket packet = new SettingsPacket((short) 210);
      packet.putField(new PacketField((short) 1, mobile));
      packet.putField(new PacketField((short) 2, name));
      this.enqueue(packet);
   }

   /** Help request (960); the reply text is shown. */
   public final void requestHelp(int topic) {
      SettingsPacket packet = new SettingsPacket((short) 960);
      packet.putField(new PacketField((short) 1, topic));
      this.enqueue(packet);
   }

   /** Call-back request (970, screen 29). */
   public final void requestCallBack(String from, String to, int a, int b) {
      SettingsPacket packet = new SettingsPacket((short) 970);
      packet.putField(new PacketField((short) 1, from));
      packet.putField(new PacketField((short) 2, to));
      packet.putField(new PacketField((short) 3, a));
      packet.putField(new PacketField((short) 4, b));
      this.enqueue(packet);
   }

   // ------------------------------------------------------------------------------------------
   // Presence and contacts

   /** Own presence (411). */
   public final void sendPresence(int presence, int oldPresence) {
      SettingsPacket packet = new SettingsPacket((short) 411);
      packet.putField(new PacketField((short) 1, presence));
      packet.putField(new PacketField((short) 2, oldPresence));
      this.enqueue(packet);
   }

   /** Own status message (412). */
   public final void updateStatus(String status, String oldStatus) {
      SettingsPacket packet = new SettingsPacket((short) 412);
      packet.putField(new PacketField((short) 1, status));
      if (oldStatus != null) {
         packet.putField(new PacketField((short) 2, oldStatus));
      }
      this.enqueue(packet);
   }

   /** Own display picture (413). */
   public final void updateAvatar(String path, String oldPath) {
      SettingsPacket packet = new SettingsPacket((short) 413);
      packet.putField(new PacketField((short) 1, path));
      if (oldPath != null) {
         packet.putField(new PacketField((short) 2, oldPath));
      }
      this.enqueue(packet);
   }

   /** Friend request (417). */
   public final void sendSubscribe(String username, boolean request) {
      SettingsPacket packet = new SettingsPacket((short) 417);
      packet.putField(new PacketField((short) 1, username));
      packet.putField(new PacketField((short) 2, (byte) (request ? 1 : 0)));
      this.enqueue(packet);
   }

   /** Adds a contact on an IM network (state 1). */
   public final void addContact(String name, String mobile, String username, byte serviceId, int groupId, boolean hideNumber, String note) {
      this.sendContact(name, mobile, username, serviceId, groupId, hideNumber);
   }

   /** Adds a phone contact (state 52) or a contact by username (state 57). */
   public final void addPhoneContact(String name, String mobile, String username, String a, String b, String c, String d, String e,
         int groupId, boolean hideNumber, String f) {
      // Phone and username contacts are always sent as service 1.
      this.sendContact(name, mobile, username, (byte) 1, groupId, hideNumber);
   }

   private void sendContact(String name, String mobile, String username, byte serviceId, int groupId, boolean hideNumber) {
      SettingsPacket packet = new SettingsPacket((short) 404);
      if (name != null) {
         packet.putField(new PacketField((short) 1, name));
      }
      if (mobile != null) {
         packet.putField(new PacketField((short) 2, mobile));
      }
      if (username != null) {
         packet.putField(new PacketField((short) 3, username));
      }
      packet.putField(new PacketField((short) 4, serviceId));
      packet.putField(new PacketField((short) 5, groupId));
      packet.putField(new PacketField((short) 6, (byte) (hideNumber ? 1 : 0)));
      this.enqueue(packet);
   }

   /** Edits a contact and its IM accounts (410, state 9). */
   public final void editContact(String name, String mobile, String username, Vector accountNames, Vector accountTypes, int contactId,
         int groupId) {
      SettingsPacket packet = new SettingsPacket((short) 410);
      if (name != null) {
         packet.putField(new PacketField((short) 1, name));
      }
      if (mobile != null) {
         packet.putField(new PacketField((short) 2, mobile));
      }
      if (username != null) {
         packet.putField(new PacketField((short) 3, username));
      }
      if (accountNames != null && accountNames.size() > 0) {
         String[] names = new String[accountNames.size()];
         String[] types = new String[accountNames.size()];
         for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(accountNames.elementAt(i));
            // accountTypes must hold at least as many elements as accountNames. Each element is
            // sent as its String.valueOf text.
            types[i] = String.valueOf(accountTypes.elementAt(i));
         }
         packet.putField(new PacketField((short) 4, names));
         packet.putField(new PacketField((short) 5, types));
      }
      packet.putField(new PacketField((short) 6, contactId));
      packet.putField(new PacketField((short) 7, groupId));
      this.enqueue(packet);
   }

   /** Moves a contact into a group (408). */
   public final void moveContact(int contactId, int groupId) {
      SettingsPacket packet = new SettingsPacket((short) 408);
      packet.putField(new PacketField((short) 1, contactId));
      packet.putField(new PacketField((short) 2, groupId));
      this.enqueue(packet);
   }

   /** Adds a group (405). */
   public final void addGroup(String name) {
      SettingsPacket packet = new SettingsPacket((short) 405);
      packet.putField(new PacketField((short) 1, name));
      this.enqueue(packet);
   }

   /** Renames a group (407). */
   public final void renameGroup(String name, int groupId) {
      SettingsPacket packet = new SettingsPacket((short) 407);
      packet.putField(new PacketField((short) 1, name));
      packet.putField(new PacketField((short) 2, groupId));
      this.enqueue(packet);
   }

   /** Accepts (1) or declines (0) a queued request (418). */
   public final void answerRequest(byte accept, int requestId) {
      SettingsPacket packet = new SettingsPacket((short) 418);
      packet.putField(new PacketField((short) 1, accept));
      packet.putField(new PacketField((short) 2, requestId));
      this.enqueue(packet);
   }

   /** A user's avatar (924); the reply goes to BrowserCanvas.storeImage. */
   public final void requestAvatar(String username, int width, int height) {
      SettingsPacket packet = new SettingsPacket((short) 924);
      packet.putField(new PacketField((short) 1, username));
      packet.putField(new PacketField((short) 2, width));
      packet.putField(new PacketField((short) 3, height));
      this.enqueue(packet);
   }

   /**
    * A display picture (a path under the image base, profile field 9) or a status icon (an
    * absolute URL), fetched with 922; the reply goes to BrowserCanvas.saveImage(path, bytes).
    */
   public final void fetchImage(String path) {
      SettingsPacket packet = new SettingsPacket((short) 922);
      packet.putField(new PacketField((short) 1, (byte) 1));
      // A path starting with "http" (https included) is used as given, and anything else is
      // resolved under the image base.
      packet.putField(new PacketField((short) 2, path.startsWith("http") ? path : BrowserCanvas.buildImageUrl(path)));
      // Purpose 3 sends the reply body to saveImage.
      packet.putField(new PacketField((short) 4, 3));
      // Field 8 keeps the path as given, which onFetched passes to saveImage as the image's key.
      packet.putField(new PacketField((short) 8, path));
      this.enqueue(packet);
   }

   /** Emoticons for these codes (940); replies go to BrowserCanvas.cacheImage, 942 ends them. */
   public final void requestEmoticons(String codes, int kind) {
      SettingsPacket packet = new SettingsPacket((short) 940);
      packet.putField(new PacketField((short) 1, codes));
      packet.putField(new PacketField((short) 2, kind));
      this.enqueue(packet);
   }

   // ------------------------------------------------------------------------------------------
   // Chat

   /** Private message (500); ctype 1 text, 2 picture bytes, 5 link to an uploaded file. */
   public final void sendMessage(short imType, String to, int contactId, String text, byte[] data, short ctype, int colour) {
      SettingsPacket packet = new SettingsPacket((short) 500);
      packet.putField(new PacketField((short) 1, imType));
      if (to != null) {
         packet.putField(new PacketField((short) 2, to));
      }
      packet.putField(new PacketField((short) 3, contactId));
      if (text != null) {
         packet.putField(new PacketField((short) 4, text));
      }
      if (data != null) {
         packet.putField(new PacketField((short) 5, data));
      }
      packet.putField(new PacketField((short) 6, ctype));
      packet.putField(new PacketField((short) 7, colour));
      this.enqueue(packet);
   }

   /** Message to a room (chatType 3) or group chat (2) (702). */
   public final void sendRoomMessage(short imType, String room, String text, int chatType, byte[] data, short ctype, int colour) {
      SettingsPacket packet = new SettingsPacket((short) 702);
      packet.putField(new PacketField((short) 1, imType));
      packet.putField(new PacketField((short) 2, room));
      if (text != null) {
         packet.putField(new PacketField((short) 3, text));
      }
      packet.putField(new PacketField((short) 4, chatType));
      if (data != null) {
         packet.putField(new PacketField((short) 5, data));
      }
      packet.putField(new PacketField((short) 6, ctype));
      packet.putField(new PacketField((short) 7, colour));
      this.enqueue(packet);
   }

   /** Invites a contact into the current chat, which becomes a group chat (750). */
   public final void inviteToChat(String contactName, String invitee, String groupId, byte serviceId) {
      SettingsPacket packet = new SettingsPacket((short) 750);
      if (contactName != null) {
         packet.putField(new PacketField((short) 1, contactName));
      }
      packet.putField(new PacketField((short) 2, invitee));
      if (groupId != null) {
         packet.putField(new PacketField((short) 3, groupId));
      }
      packet.putField(new PacketField((short) 4, serviceId));
      this.enqueue(packet);
   }

   /**
    * Upload (510). Target 0: the result page goes to the page tab shown now; target 1: the new
    * display picture.
    */
   public final void upload(short kind, byte[] data, short mode, byte target) {
      SettingsPacket packet = new SettingsPacket((short) 510);
      packet.putField(new PacketField((short) 1, kind));
      packet.putField(new PacketField((short) 2, data));
      packet.putField(new PacketField((short) 3, mode));
      packet.putField(new PacketField((short) 4, target));
      if (target == 0) {
         // Only target 0 keeps the shown page in extra, so onFetched can hand the result to its
         // receive.
         packet.extra = this.windows.getPage(this.windows.current);
      }
      this.enqueue(packet);
   }

   // ------------------------------------------------------------------------------------------
   // Rooms and group chats

   /** Joins a chat room (700); quiet joins do not switch to its tab. */
   public final void joinRoom(String room, boolean quiet) {
      SettingsPacket packet = new SettingsPacket((short) 700);
      packet.putField(new PacketField((short) 1, room));
      packet.putField(new PacketField((short) 2, (byte) (quiet ? 1 : 0)));
      this.enqueue(packet);
   }

   /** Member list of a group chat (754); the reply becomes the participant menu. */
   public final void requestMembers(String groupId, byte serviceId) {
      SettingsPacket packet = new SettingsPacket((short) 754);
      packet.putField(new PacketField((short) 1, groupId));
      packet.putField(new PacketField((short) 2, serviceId));
      this.enqueue(packet);
   }

   /** Leaves a group chat without waiting (755); the id stays in ignoreNames until the echo. */
   public final void leaveGroupChat(String groupId, byte serviceId) {
      SettingsPacket packet = new SettingsPacket((short) 755);
      packet.putField(new PacketField((short) 1, groupId));
      packet.putField(new PacketField((short) 2, serviceId));
      this.enqueue(packet);
   }

   /** Rooms of a category (716): 1 = from the start, 0 = the next page. */
   public final void requestRooms(int categoryId, byte fromStart) {
      SettingsPacket packet = new SettingsPacket((short) 716);
      packet.putField(new PacketField((short) 1, categoryId));
      packet.putField(new PacketField((short) 2, fromStart));
      this.enqueue(packet);
   }

   /** A room action on a participant: 706 kick, 709 mute, 710 friend request. */
   public final void sendPairedCommand(short id, String user, String room) {
      SettingsPacket packet = new SettingsPacket(id);
      packet.putField(new PacketField((short) 1, user));
      packet.putField(new PacketField((short) 2, room));
      this.enqueue(packet);
   }

   /** Adds a room to the favourites (705). */
   public final void addFavoriteRoom(String room) {
      SettingsPacket packet = new SettingsPacket((short) 705);
      packet.putField(new PacketField((short) 1, room));
      this.enqueue(packet);
   }

   /** Removes a favourite room (708). */
   public final void removeFavoriteRoom(String room, int id) {
      SettingsPacket packet = new SettingsPacket((short) 708);
      packet.putField(new PacketField((short) 1, room));
      packet.putField(new PacketField((short) 2, id));
      this.enqueue(packet);
   }

   /** Room categories (713). */
   public final void requestRoomCategories() {
      this.enqueue(new SettingsPacket((short) 713));
   }

   /** Alerts tab opened (1) or closed (0) (800). */
   public final void sendAlertsTabState(byte on) {
      SettingsPacket packet = new SettingsPacket((short) 800);
      packet.putField(new PacketField((short) 1, on));
      this.enqueue(packet);
   }

   // ------------------------------------------------------------------------------------------
   // IM gateways

   /** Signs in to (206, value 1) or out of (302, value -1) an IM service. */
   public final void sendServiceSignIn(short id, int serviceId, int value, boolean flag) {
      SettingsPacket packet = new SettingsPacket(id);
      packet.putField(new PacketField((short) 1, serviceId));
      packet.putField(new PacketField((short) 2, value));
      packet.putField(new PacketField((short) 3, (byte) (flag ? 1 : 0)));
      this.enqueue(packet);
   }

   /** Sends the canvas's IM account removal (906, field 30 = service id); the canvas starts a new one next time. */
   public final void sendImAccountRemoval(byte action) {
      SettingsPacket packet = this.canvas.imAccountPacket;
      if (packet == null) {
         return;
      }
      // The canvas packet is taken before sending, so one removal packet is sent once.
      this.canvas.imAccountPacket = null;
      packet.putField(new PacketField((short) 1, action));
      this.enqueue(packet);
   }

   // ------------------------------------------------------------------------------------------
   // Inbound

   /** ConnectionFactory: one frame from the server. */
   public final void received(ConnectionFactory connection, SettingsPacket packet) {
      synchronized (this) {
         // Frames from a replaced connection are dropped before anything is handled.
         if (connection != this.link) {
            return;
         }
         // Every reply carries its request's id, except the login reply 201.
         short request = packet.id == 201 ? 200 : packet.id;
         // pendingReply is cleared only when it was this very request.
         if (this.awaiting.remove(new Short(request)) != null && this.pendingReply != null && this.pendingReply.id == request) {
            this.pendingReply = null;
         }
      }
      try {
         this.dispatch(packet);
      } catch (RuntimeException e) {
         BrowserCanvas.appendLog(new StringBuffer("packet ").append(packet.id).append(' ').append(e.toString()).toString(), false);
      }
      // The hello and login replies change the keep-alive and poll times.
      connection.setIdleMillis(this.idleMillis(connection));
   }

   private void dispatch(SettingsPacket p) {
      switch (p.id) {
      case 1:
         this.onError(p);
         break;
      case 2:
         this.onHello(p);
         break;
      case 3:
         // With serverShutdown set, the coming loss of the connection ends the application instead
         // of retrying.
         this.serverShutdown = true;
         this.showText(p.getStringField((short) 1), 152);
         break;
      case 201:
         this.onLogin(p);
         break;
      case 300:
         this.exit();
         break;
      case 204:
         BrowserCanvas.active = true;
         this.canvas.closeBusyBox();
         this.canvas.handleBack(2);
         // as the form's Skip link: on to the tab shown, the activation form is done
         this.windows.show(this.windows.current);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 205:
         if (BrowserCanvas.currentState == 40) {
            BrowserCanvas.currentState = 41;
         }
         this.showText(p.getStringField((short) 1), 152);
         break;
      case 207:
         this.onRegistered(p);
         break;
      case 208:
         this.canvas.closeBusyBox();
         BrowserCanvas.currentState = BrowserCanvas.fallbackState;
         // The challenge came instead of the login reply: the login goes again, now let through.
         if (!loggedIn && this.connecting && this.sessionUser != null) {
            this.login(this.sessionUser, this.sessionPassword);
         }
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 209:
         this.showText(p.getStringField((short) 1), 126);
         break;
      case 210:
      case 960:
      case 970:
         this.showText(p.getStringField((short) 1), 152);
         break;
      case 971:
         // A call the server offers: the number goes to lastInput, and the dialog's OK on screen
         // 28 dials it with the phone, on screen 29 asks the server for a call-back (970).
         BrowserCanvas.lastInput = p.getStringField((short) 2);
         this.canvas.addItem(p.getStringField((short) 1), p.getIntField((short) 3).intValue(), StringTable.text(41), BrowserCanvas.currentState, 3, -1);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 211:
         // A second challenge while already on screen 60 keeps the first saved state, so 208
         // returns to the screen from before the challenge.
         if (BrowserCanvas.currentState != 60) {
            BrowserCanvas.fallbackState = BrowserCanvas.currentState;
         }
         this.showCaptcha(p, 60);
         break;
      case 212:
         this.showCaptcha(p, 30);
         break;
      case 301:
         this.onService(p);
         break;
      case 303:
         BrowserCanvas.saveSettingsRecord(p);
         BrowserCanvas.applyItemImages(p);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 401:
         this.onGroup(p);
         break;
      case 402:
         this.onContact(p);
         break;
      case 403:
         this.contacts.applyStateUpdate(p.getIntField((short) 1).intValue(), p.getBytesField((short) 2), p.getBytesField((short) 3),
               p.getIntField((short) 4) == null ? -1 : p.getIntField((short) 4).intValue());
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 406:
         this.onContactRemoved(p.getIntField((short) 1).intValue());
         break;
      case 409:
         this.onGroupRemoved(p.getIntField((short) 1).intValue());
         break;
      case 414:
         this.onRequest(p);
         break;
      case 416:
         this.syncing = false;
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 500:
         this.onPrivateMessage(p);
         break;
      case 510:
         this.onAvatarUploaded(p);
         break;
      case 700:
         this.onJoined(p);
         break;
      case 702:
         this.onRoomMessage(p);
         break;
      case 703:
         this.onRoomEvent(p);
         break;
      case 704:
         this.buddyNames.removeElement(p.getStringField((short) 1));
         break;
      case 705:
      case 708:
         this.onFavourite(p.getStringField((short) 1), p.id == 705);
         break;
      case 707:
      case 754:
         this.onParticipants(p);
         break;
      case 713:
         this.onCategory(p);
         break;
      case 716:
         this.onRooms(p);
         break;
      case 750:
         this.onGroupChat(p);
         break;
      case 755:
         this.ignoreNames.removeElement(p.getStringField((short) 1));
         break;
      case 801:
         this.canvas.alertList.addAlert(p.getStringField((short) 1), p.getStringField((short) 2));
         break;
      case 802:
         this.canvas.enqueue(p);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 803:
         // unread mails: the count of the contact list's summary row
         BrowserCanvas.listSize = p.getIntField((short) 1).intValue();
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 923:
         this.onFetched(p);
         break;
      case 924:
         this.canvas.storeImage(p.getStringField((short) 1), p.getBytesField((short) 2));
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 940:
         this.canvas.cacheImage(p.getIntField((short) 1).intValue(), p.getStringField((short) 2), p.getStringField((short) 3),
               p.getStringField((short) 4), p.getBytesField((short) 5));
         break;
      case 941:
         this.canvas.setLabels(p.getStringField((short) 1), p.getStringField((short) 2));
         break;
      case 942:
         this.canvas.clearPending();
         this.canvas.clearHint();
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         break;
      case 950:
         this.onLanguages(p);
         break;
      case 951:
         this.onLanguagePack(p);
         break;
      case 980:
         this.onMenuRows(p);
         break;
      default:
         break;
      }
   }

   // Closes the progress box and shows a server text in a dialog titled with text id title.
   private void showText(String text, int title) {
      this.canvas.closeBusyBox();
      if (text != null) {
         this.canvas.addItem(text, -1, StringTable.text(title), BrowserCanvas.currentState, 1, -1);
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onError(SettingsPacket p) {
      // A missing failed id becomes 0, which matches no awaited request.
      short failed = p.getShortField((short) 1) == null ? 0 : p.getShortField((short) 1).shortValue();
      synchronized (this) {
         this.awaiting.remove(new Short(failed));
         if (this.pendingReply != null && this.pendingReply.id == failed) {
            this.pendingReply = null;
         }
      }
      int screen = -1;
      // A refused login stops every retry and leads to screen 12 unless the server names another
      // screen.
      if (failed == 200) {
         loggedIn = false;
         this.connecting = false;
         this.relogin = false;
         screen = 12;
         this.canvas.closeStatusStrip();
      }
      // A screen from the server overrides the default.
      if (p.getIntField((short) 4) != null) {
         screen = p.getIntField((short) 4).intValue();
      }
      String text = p.getStringField((short) 3);
      this.canvas.closeBusyBox();
      // a dialog with a screen code takes OK (kind 1), whose handler goes on to that screen
      this.canvas.addItem(text == null ? StringTable.text(102) : text, screen, StringTable.text(120), BrowserCanvas.currentState, screen == -1 ? 2 : 1, -1);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // The connection works: keep it in store "25" and go on with what waited for it.
   private void onHello(SettingsPacket p) {
      ConnectionFactory connection;
      synchronized (this) {
         this.helloDone = true;
         if (p.getLongField((short) 2) != null) {
            this.sessionId = p.getLongField((short) 2).longValue();
         }
         if (p.getIntField((short) 1) != null && p.getIntField((short) 1).intValue() > 0) {
            // The keep-alive comes in seconds, so 45 gives 45000 ms. A missing or non-positive
            // value keeps the previous one.
            this.keepAliveMillis = p.getIntField((short) 1).intValue() * 1000L;
         }
         connection = this.link;
      }
      if (connection != null && connection.getMode() == 1) {
         // The HTTP address is rebuilt, so later requests carry the session id from this reply.
         connection.setAddress(this.httpAddress());
      }
      extraMenu = p.getByteField((short) 3) != null && p.getByteField((short) 3).byteValue() == 1;
      // A login sent with the hello keeps the connecting state until its reply.
      this.connecting = this.hasMessage((short) 200);
      saveConnection();
      // A connection made over the fallback is not saved as setting 10, so the next start tries
      // the configured transport again.
      if (!this.fallbackTried) {
         RmsStorage.saveSetting(10, BrowserCanvas.connectionMode);
      }
      BrowserCanvas.gatewayPending = false;
      // A pending relogin goes out now and returns before the next screen is chosen.
      if (this.relogin) {
         this.login(this.sessionUser, this.sessionPassword);
         return;
      }
      this.syncing = false;
      if (this.helloRequested) {
         this.helloRequested = false;
         this.canvas.closeBusyBox();
         this.canvas.form = null;
         // A stored user name leads to state 15 and no stored name to 43.
         BrowserCanvas.currentState = RmsStorage.profile.getStringField((short) 1).length() > 0 ? 15 : 43;
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
      }
   }

   private void onLogin(SettingsPacket p) {
      // Fields 1 and 2 are required, and a missing one throws into received's handler.
      int uid = p.getIntField((short) 1).intValue();
      long sid = p.getLongField((short) 2).longValue();
      loggedIn = true;
      sessionActive = true;
      this.connecting = false;
      this.syncing = false;
      this.relogin = false;
      // A working login resets the retry backoff to the base delay.
      this.retryStage = 1;
      this.waitMillis = RETRY_MILLIS;
      this.canvas.saveSessionInfo(uid, sid);
      byte[] config = p.getBytesField((short) 3);
      if (config != null) {
         // Only the first packet of the embedded config is kept.
         SettingsPacket[] packets = SettingsPacket.parseAll(config);
         if (packets != null) {
            BrowserCanvas.primaryPacket = packets[0];
            RmsStorage.storeSession(packets[0]);
         }
      }
      // The account is kept (2 only when remembered): the title bar shows it, and the next log-in
      // of the same user reuses the cached list (BrowserCanvas.initSession).
      RmsStorage.profile.putField(new PacketField((short) 1, this.sessionUser.toLowerCase()));
      // With profile field 8 at 1 the password is kept, otherwise an empty one is stored.
      RmsStorage.profile.putField(new PacketField((short) 2, RmsStorage.profile.getIntField((short) 8).intValue() == 1 ? this.sessionPassword : ""));
      RmsStorage.saveProfile();
      if (p.getStringField((short) 4) != null) {
         RmsStorage.profile.putField(new PacketField((short) 9, p.getStringField((short) 4)));
         RmsStorage.saveProfile();
      }
      // A missing field 5 counts as active.
      BrowserCanvas.active = p.getByteField((short) 5) == null || p.getByteField((short) 5).byteValue() == 1;
      BrowserCanvas.draftText = p.getStringField((short) 6);
      BrowserCanvas.fallbackUrl = p.getStringField((short) 7);
      BrowserCanvas.commandCode = (byte) (BrowserCanvas.draftText != null ? 1 : 0);
      if (p.getStringField((short) 8) != null) {
         BrowserCanvas.dataPath = p.getStringField((short) 8);
      }
      if (p.getStringField((short) 9) != null) {
         SettingsPacket banner = new SettingsPacket();
         banner.putField(new PacketField((short) 1, p.getStringField((short) 9)));
         if (p.getStringField((short) 10) != null) {
            banner.putField(new PacketField((short) 2, p.getStringField((short) 10)));
         }
         BrowserCanvas.secondaryPacket = banner;
         this.contacts.putItem(p.getStringField((short) 9), p.getStringField((short) 10));
      }
      BrowserCanvas.homeUrl = p.getStringField((short) 11);
      if (p.getStringField((short) 12) != null) {
         BrowserCanvas.helpUrl = p.getStringField((short) 12);
      }
      if (p.getIntField((short) 13) != null) {
         BrowserCanvas.listSize = p.getIntField((short) 13).intValue();
      }
      this.canvas.presence = this.canvas.lastPresence == 0 ? 1 : this.canvas.lastPresence;
      this.canvas.closeBusyBox();
      this.canvas.closeStatusStrip();
      // The contact list tab first, then the alerts and rooms tabs that were open last time.
      this.windows.addSlot(1, null, null, true);
      // The alerts tab is added only if it is not already open, and the server is told it is open.
      if (RmsStorage.getSettingOrDefault(17) == 1 && this.windows.indexOfType(2) == -1) {
         this.windows.addSlot(2, null, null, false);
         this.sendAlertsTabState((byte) 1);
      }
      if (RmsStorage.getSettingOrDefault(19) == 1) {
         this.windows.addSlot(8, null, null, false);
      }
      this.canvas.handleBack(0);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // The account exists: the login form is filled with it.
   private void onRegistered(SettingsPacket p) {
      String user = p.getStringField((short) 1) != null ? p.getStringField((short) 1) : this.registerUser;
      RmsStorage.profile.putField(new PacketField((short) 1, user));
      RmsStorage.profile.putField(new PacketField((short) 2, this.registerPassword));
      RmsStorage.saveProfile();
      // The password is dropped once it is stored in the profile.
      this.registerPassword = null;
      this.canvas.closeBusyBox();
      this.canvas.form = null;
      BrowserCanvas.currentState = 15;
      if (p.getStringField((short) 2) != null) {
         this.canvas.addItem(p.getStringField((short) 2), -1, StringTable.text(248), 15, 1, -1);
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Registration form (30) or captcha challenge (60): token, image and text for the form.
   private void showCaptcha(SettingsPacket p, int state) {
      BrowserCanvas.logoText = p.getStringField((short) 1);
      byte[] png = p.getBytesField((short) 2);
      // The old image is cleared first, so an undecodable image leaves none rather than the
      // previous one.
      BrowserCanvas.logoImage = null;
      if (png != null) {
         try {
            BrowserCanvas.logoImage = Image.createImage(png, 0, png.length);
         } catch (Exception e) {
         }
      }
      BrowserCanvas.logoSubtitle = p.getStringField((short) 3);
      this.canvas.closeBusyBox();
      this.canvas.form = null;
      BrowserCanvas.currentState = state;
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // IM service entry: ImService text = name, kind = service id, imType, accountState = state.
   private void onService(SettingsPacket p) {
      byte serviceId = p.getByteField((short) 1).byteValue();
      // A missing state counts as 1.
      byte accountState = p.getByteField((short) 4) == null ? 1 : p.getByteField((short) 4).byteValue();
      ImService service = BrowserCanvas.findItemById(serviceId);
      byte oldState = service == null ? 0 : service.accountState;
      if (service == null) {
         service = new ImService(p.getStringField((short) 2), serviceId, p.getByteField((short) 3).byteValue(), accountState, (byte) 1);
         BrowserCanvas.buddyTable.put(String.valueOf(serviceId), service);
         SettingsPacket icons = BrowserCanvas.loadSettings(serviceId);
         if (icons != null) {
            BrowserCanvas.applyItemImages(icons);
         }
      } else {
         if (p.getStringField((short) 2) != null) {
            service.text = p.getStringField((short) 2);
         }
         service.accountState = accountState;
      }
      // A service leaving state 2 loses its contacts from the list.
      if (oldState == 2 && accountState != 2) {
         this.contacts.removeItemsByGroup(serviceId);
      }
      // The progress box closes only when the state really changed.
      if (oldState != accountState) {
         this.canvas.closeBusyBox();
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Group header: a kind-0 Record whose parentId is the group id.
   private void onGroup(SettingsPacket p) {
      int groupId = p.getIntField((short) 53).intValue();
      String label = p.getStringField((short) 55);
      int index = this.contacts.indexOfHeader(groupId);
      if (index != -1) {
         Record header = this.contacts.getItem(index);
         if (this.canvas.groupBuddy == header) {
            this.contacts.updateItemText(label);
         } else {
            header.setProperty(55, label);
         }
         if (p.getIntField((short) 70) != null) {
            header.state = (byte) p.getIntField((short) 70).intValue();
         }
         MenuList.storeHeader(header);
      } else {
         Record header = new Record(label, groupId, false, 0);
         // state != 0: the group may not be deleted (the canvas then shows its notice); flags hide rows
         if (p.getIntField((short) 70) != null) {
            header.state = (byte) p.getIntField((short) 70).intValue();
         }
         this.contacts.insertItem(header, false, false, false);
         MenuList.storeHeader(header);
      }
      this.canvas.closeBusyBox();
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Contact: a kind-1 Record built from the Record field ids; presence follows with 403.
   private void onContact(SettingsPacket p) {
      int id = p.getIntField((short) 53).intValue();
      Record old = this.contacts.findItem(id, null, null);
      // A contact sent again replaces the old row.
      if (old != null) {
         this.contacts.removeItem(old);
      }
      Record item = new Record(null, 99, -1, 0);
      item.setProperty(53, String.valueOf(id));
      int groupId = p.getIntField((short) 54) == null ? -1 : p.getIntField((short) 54).intValue();
      // A group id of 0 or less is stored as -1, meaning no group.
      item.setProperty(54, String.valueOf(groupId > 0 ? groupId : -1));
      int[] texts = { 1, 2, 4, 57, 91 };
      for (int i = 0; i < texts.length; i++) {
         String value = p.getStringField((short) texts[i]);
         if (value != null) {
            item.setProperty(texts[i], value);
         }
      }
      // Kind 7 is the default and 11 applies with a description. Without one, the last account
      // whose service is known decides: 3 when that service is in state 2, otherwise 7.
      int kind = 7;
      if (item.description != null) {
         item.setProperty(58, "99");
         kind = 11;
      }
      if (p.getIntField((short) 93) != null) {
         item.setProperty(93, String.valueOf(p.getIntField((short) 93).intValue()));
      }
      // IM accounts (94 service ids, 95 account names), stored as attributes under the service id.
      String[] serviceIds = p.getStringArrayField((short) 94);
      String[] accounts = p.getStringArrayField((short) 95);
      if (serviceIds != null && accounts != null) {
         for (int i = 0; i < serviceIds.length && i < accounts.length; i++) {
            // Service ids arrive as text, and a non-numeric one throws into received's handler.
            int serviceId = Integer.parseInt(serviceIds[i]);
            item.setValue(-1, accounts[i], serviceId, 0);
            ImService token = BrowserCanvas.findItemById(serviceId);
            if (item.description == null && token != null) {
               kind = token.accountState == 2 ? 3 : 7;
            }
         }
      }
      item.setProperty(69, "99");
      item.setProperty(92, String.valueOf(kind));
      boolean collapsed = false;
      if (item.hasParent()) {
         int header = this.contacts.indexOfHeader(item.parentId);
         // A contact inserted under a collapsed header starts collapsed.
         collapsed = header != -1 && this.contacts.getItem(header).checked;
      }
      this.contacts.prepareItem(item, collapsed);
      this.contacts.insertItem(item, false, item.flags == 1, false);
      this.canvas.messageBus.enqueue(item);
      // 99 in field 58 or a missing field 58 means no state to apply.
      int own = p.getIntField((short) 58) == null ? 99 : p.getIntField((short) 58).intValue();
      if (own != 99) {
         this.contacts.applyStateUpdate(id, null, null, own);
      }
      // the reply to a contact form that waits (add 1, 52, 57; edit 9): back to the list, as Back does
      int state = BrowserCanvas.currentState;
      if (this.canvas.activeBox != null && (state == 1 || state == 9 || state == 52 || state == 57)) {
         this.windows.show(this.windows.current);
      }
      this.canvas.closeBusyBox();
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onContactRemoved(int contactId) {
      Record item = this.contacts.findItem(contactId, null, null);
      if (item != null) {
         this.contacts.removeItem(item);
         MenuList.deleteItem(item);
      }
      this.canvas.closeBusyBox();
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // The group goes; its contacts come again as 402 without a group.
   private void onGroupRemoved(int groupId) {
      int index = this.contacts.indexOfHeader(groupId);
      if (index != -1) {
         Record header = this.contacts.getItem(index);
         // The loop runs backwards from the end down to just after the header, so removals never
         // shift rows still to be visited. The header goes last, keeping index valid.
         for (int i = this.contacts.size() - 1; i > index; i--) {
            Record item = this.contacts.getItem(i);
            if (item.kind == 1 && item.parentId == groupId) {
               this.contacts.removeItem(item);
            }
         }
         this.contacts.removeItem(header);
         MenuList.deleteHeader(header);
      }
      // the confirmation (screen 22, left open by the canvas) and the group's menu go with the reply
      if (BrowserCanvas.currentScreen == 22) {
         this.canvas.popOverlay();
         this.canvas.clearDialogs();
      }
      this.canvas.closeBusyBox();
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Friend request (kind 1) or notice (kind 2) for the canvas queue.
   private void onRequest(SettingsPacket p) {
      // A missing kind is treated as a notice (2).
      int kind = p.getByteField((short) 2) == null ? 2 : p.getByteField((short) 2).byteValue();
      QueuedMessage message = new QueuedMessage(kind, p.getIntField((short) 1).intValue());
      // Field 4 takes priority over field 3 as the sender text.
      String text = p.getStringField((short) 4) != null ? p.getStringField((short) 4) : p.getStringField((short) 3);
      // Without field 6, the style is 2 for a request and 0 for a notice.
      int style = p.getByteField((short) 6) == null ? (kind == 1 ? 2 : 0) : p.getByteField((short) 6).byteValue();
      if (kind == 1) {
         message.requestType = style;
         message.requestSender = text;
         message.requestText = p.getStringField((short) 7);
      } else {
         message.stage = 1;
         message.variant = style;
         message.sender = text;
         message.text = p.getStringField((short) 7);
      }
      message.link = p.getStringField((short) 5);
      this.canvas.messages.addElement(message);
      this.canvas.vibrate(500);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onPrivateMessage(SettingsPacket p) {
      // A missing imType is 1.
      int imType = p.getShortField((short) 1) == null ? 1 : p.getShortField((short) 1).shortValue();
      String from = p.getStringField((short) 2);
      int contactId = p.getIntField((short) 3) == null ? -1 : p.getIntField((short) 3).intValue();
      Record contact = contactId != -1 ? this.contacts.findItem(contactId, null, null) : null;
      if (contact == null) {
         // An unknown sender gets a row built here. On another network with a known service, the
         // name goes in as that account, otherwise as property 57.
         contact = new Record(from, 1, 1, 0);
         int serviceId = BrowserCanvas.keyToCode(imType);
         if (imType != 1 && BrowserCanvas.findItemById(serviceId) != null) {
            contact.setValue(-1, from, serviceId, 0);
         } else {
            contact.setValue(57, from, 0, 0);
         }
      }
      int index = this.windows.openChat(contact, imType, 0);
      // If no chat tab could be opened, deliver drops the message.
      this.deliver(index == -1 ? null : this.windows.getChat(index), from, p, 4, 8);
   }

   // Adds one incoming message (text, picture or link) to a chat and alerts the user.
   private void deliver(ChatTarget chat, String from, SettingsPacket p, int textField, int styleField) {
      if (chat == null) {
         return;
      }
      // A missing ctype is text (1) and a missing colour is -1.
      short ctype = p.getShortField((short) 6) == null ? 1 : p.getShortField((short) 6).shortValue();
      int colour = p.getIntField((short) 7) == null ? -1 : p.getIntField((short) 7).intValue();
      String text = p.getStringField((short) textField);
      // the emoticon codes in the text, as for an own message (BrowserCanvas.commandAction)
      String keywords = ctype == 1 && text != null ? this.canvas.collectKeywords(text, null) : null;
      byte[] data = p.getBytesField((short) 5);
      if (ctype == 2 && data != null) {
         // A picture joins the emoticon images under its own key, which the chat line shows.
         try {
            // The key takes the form "(p123)", with the current milliseconds as the number. If the
            // picture cannot be decoded, text and keywords stay as they are.
            String key = new StringBuffer("(p").append(System.currentTimeMillis()).append(')').toString();
            this.canvas.putImage(key, Image.createImage(data, 0, data.length));
            text = key;
            keywords = key;
         } catch (Exception e) {
         }
      }
      String style = p.getStringField((short) styleField);
      chat.addMessage(1, from, text, keywords, ctype, -1, colour, null, false, style == null ? "0" : style, 0);
      this.canvas.vibrate(500);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onAvatarUploaded(SettingsPacket p) {
      this.canvas.closeBusyBox();
      String path = p.getStringField((short) 2);
      if (path != null) {
         RmsStorage.profile.putField(new PacketField((short) 3, path));
         RmsStorage.saveProfile();
         BrowserCanvas.backgroundImage = null;
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onJoined(SettingsPacket p) {
      String room = p.getStringField((short) 1);
      boolean quiet = p.getByteField((short) 4) != null && p.getByteField((short) 4).byteValue() == 1;
      // Joining again lets messages through for a room that was left earlier.
      this.buddyNames.removeElement(room);
      this.canvas.closeBusyBox();
      if (!quiet) {
         // the room's tab comes to the front: the menu that joined it (Join room) is done
         this.canvas.clearDialogs();
      }
      int index = this.windows.openRoom(3, room, room, 1, !quiet);
      if (index != -1 && p.getIntField((short) 5) != null) {
         // the room's community group: its pages in the chat menu (Group chat menu)
         this.windows.getChat(index).chatId = p.getIntField((short) 5).intValue();
      }
      String topic = p.getStringField((short) 2);
      if (index != -1 && topic != null) {
         ChatTarget chat = this.windows.getChat(index);
         chat.addMessage(2, null, topic, null, (short) 6, -1, -1, null, false, "-1", 0);
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Extra rows of a menu (980): they take the place of the rows of the list the packet names;
   // appendItems puts each in at its position, and the menu's handler acts on its label (text id).
   private void onMenuRows(SettingsPacket p) {
      Vector[] lists = { this.canvas.contactItems, this.canvas.historyItems, this.canvas.listItems, this.canvas.pageItems, this.canvas.bookmarkItems,
            this.canvas.pageActionItems, this.canvas.mainItems, this.canvas.formItems, this.canvas.bottomItems, this.canvas.subItems, this.canvas.detailItems };
      // Field 1 is a 1-based index into these 11 lists: 1 is contactItems and 11 is detailItems.
      Vector list = lists[p.getByteField((short) 1).byteValue() - 1];
      list.removeAllElements();
      String[] ids = p.getStringArrayField((short) 2);
      byte[] positions = p.getBytesField((short) 3);
      for (int i = 0; ids != null && i < ids.length; i++) {
         IdLabel row = new IdLabel(Integer.parseInt(ids[i]), StringTable.text(Integer.parseInt(ids[i])));
         // positions must hold at least as many bytes as there are ids.
         row.position = positions[i];
         list.addElement(row);
      }
   }

   private void onRoomMessage(SettingsPacket p) {
      String room = p.getStringField((short) 2);
      int chatType = p.getIntField((short) 4) == null ? 3 : p.getIntField((short) 4).intValue();
      // Messages of rooms and group chats still waiting for their leave echo are dropped.
      if (this.buddyNames.contains(room) || this.ignoreNames.contains(room)) {
         return;
      }
      // Rooms (chatType 3) live in tabs of type 5 and group chats in type 4.
      int index = this.windows.findTab(chatType == 3 ? 5 : 4, room);
      // A group chat message without a tab opens one in the background. A room message without a
      // tab is dropped.
      if (index == -1 && chatType == 2) {
         int imType = p.getShortField((short) 1) == null ? 1 : p.getShortField((short) 1).shortValue();
         index = this.windows.openRoom(2, room, room, imType, false);
      }
      if (index != -1) {
         this.deliver(this.windows.getChat(index), p.getStringField((short) 3), p, 8, 9);
      }
   }

   private void onRoomEvent(SettingsPacket p) {
      String room = p.getStringField((short) 1);
      int chatType = p.getIntField((short) 4) == null ? 3 : p.getIntField((short) 4).intValue();
      int index = this.windows.findTab(chatType == 3 ? 5 : 4, room);
      String text = p.getStringField((short) 5);
      // An event for a room without a tab, or without text, is ignored.
      if (index == -1 || text == null) {
         return;
      }
      this.windows.getChat(index).addMessage(2, p.getStringField((short) 2), text, null, (short) 6, -1, -1, null, false, "-1", 0);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Marks the room rows with this name as favourite (ListItem.expanded) or not.
   private void onFavourite(String room, boolean favourite) {
      Vector items = this.canvas.roomList.getItems();
      for (int i = 0; i < items.size(); i++) {
         ListItem item = (ListItem) items.elementAt(i);
         if (item.kind == 2 && item.name.equals(room)) {
            item.expanded = favourite;
         }
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Room participants (707) or group chat members (754): the participant menu (kind 45).
   private void onParticipants(SettingsPacket p) {
      this.canvas.closeBusyBox();
      String[] names = p.getStringArrayField((short) 2);
      ActionMenu menu = new ActionMenu(45, p.getStringField((short) 1));
      // the participants' network (the menu handler's kind): a room's is the own one, a group chat's that of its tab
      int tab = p.id == 754 ? this.windows.findTab(4, p.getStringField((short) 1)) : -1;
      // Room participants always get network 1.
      menu.kind = (byte) (tab == -1 ? 1 : BrowserCanvas.keyToCode(this.windows.getChat(tab).imType()));
      if (names != null) {
         for (int i = 0; i < names.length; i++) {
            // value -1: the handler reads value 4 as "type a name"
            menu.addItem(-1, names[i], (byte) 1, null, -1, false, null);
         }
      }
      // opened from Chat (code 101): a last row starts a chat with a typed username (value 4)
      ActionMenu under = this.canvas.getTopDialog();
      if (under != null && under.valueAt(under.selectedIndex) == 101) {
         menu.addItem(-1, StringTable.text(119), (byte) 1, null, 4, false, null);
      }
      this.canvas.addMenu(menu);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // A room category: a collapsed kind-1 row whose rooms are requested when it is first opened.
   // Sent again, it only updates the name. A paged category shows one page of rooms at a time.
   private void onCategory(SettingsPacket p) {
      ListItem category = new ListItem(p.getStringField((short) 2), 1, p.getIntField((short) 1).intValue(), -1, null, null);
      category.temporary = p.getByteField((short) 3) != null && p.getByteField((short) 3).byteValue() == 1;
      this.canvas.roomList.insertItem(category, true);
   }

   // Rooms of a category go under it; its status row becomes "more" while pages remain.
   private void onRooms(SettingsPacket p) {
      int id = p.getIntField((short) 1).intValue();
      RoomList panel = this.canvas.roomList;
      // The panel is changed under its own lock, so a category's rows are replaced in one step.
      synchronized (panel) {
         // Field 6 at 1 clears the category's rooms before the new page goes in.
         if (p.getByteField((short) 6) != null && p.getByteField((short) 6).byteValue() == 1) {
            panel.removeItem(id);
         }
         String[] names = p.getStringArrayField((short) 2);
         String[] users = p.getStringArrayField((short) 3);
         byte[] favourites = p.getBytesField((short) 5);
         if (names != null) {
            for (int i = 0; i < names.length; i++) {
               ListItem room = new ListItem(names[i], 2, id, -1, null, users != null && i < users.length ? users[i] : null);
               room.expanded = favourites != null && i < favourites.length && favourites[i] == 1;
               panel.insertItem(room, true);
            }
         }
         ListItem status = panel.findItem(id);
         // While pages remain (field 4 at 1), the category shows a "more" row, and the row is
         // removed once none remain.
         if (p.getByteField((short) 4) != null && p.getByteField((short) 4).byteValue() == 1) {
            if (status == null) {
               panel.insertItem(new ListItem(StringTable.text(373), 3, id, -1, null, null), false);
            } else {
               status.name = StringTable.text(373);
               status.enabled = true;
            }
         } else if (status != null) {
            panel.remove(status);
         }
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void onGroupChat(SettingsPacket p) {
      String groupId = p.getStringField((short) 1);
      String title = p.getStringField((short) 2) != null ? p.getStringField((short) 2) : groupId;
      int serviceId = p.getByteField((short) 4) == null ? 1 : p.getByteField((short) 4).byteValue();
      this.ignoreNames.removeElement(groupId);
      int index = this.windows.openRoom(2, groupId, title, BrowserCanvas.codeToKey(serviceId), false);
      String[] members = p.getStringArrayField((short) 3);
      if (index != -1 && members != null) {
         ChatTarget chat = this.windows.getChat(index);
         StringBuffer text = new StringBuffer();
         for (int i = 0; i < members.length; i++) {
            if (i > 0) {
               text.append(", ");
            }
            text.append(members[i]);
         }
         chat.addMessage(2, null, text.toString(), null, (short) 6, -1, -1, null, false, "-1", 0);
      }
      this.canvas.vibrate(500);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // Fetch result: by purpose to the username check, the image cache or the page that asked.
   private void onFetched(SettingsPacket p) {
      SettingsPacket request = null;
      if (p.getIntField((short) 9) != null) {
         synchronized (this) {
            // The tag's entry is removed, so each fetch is answered once.
            request = (SettingsPacket) this.inFlight.remove(p.getIntField((short) 9));
         }
      }
      // The reply's own purpose comes first, then the request's field 4, and 0 when neither is
      // set.
      int purpose = p.getIntField((short) 6) != null ? p.getIntField((short) 6).intValue()
            : (request != null && request.getIntField((short) 4) != null ? request.getIntField((short) 4).intValue() : 0);
      byte[] body = p.getBytesField((short) 4);
      switch (purpose) {
      case 1:
         String reply = "";
         if (body != null) {
            try {
               // If UTF-8 is unsupported, the platform's default charset is used.
               reply = new String(body, "UTF-8");
            } catch (Exception e) {
               reply = new String(body);
            }
         }
         // the progress box of the check; a free name opens its own again
         this.canvas.closeBusyBox();
         this.canvas.selectItem(reply.trim());
         break;
      case 3:
         if (request != null && body != null) {
            this.canvas.saveImage(request.getStringField((short) 8), body);
            this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         }
         break;
      default:
         if (request != null && request.id == 510) {
            // an upload's result page: the progress box shown while the photo went up
            this.canvas.closeBusyBox();
         }
         if (request != null && request.extra != null) {
            request.extra.receive(p);
         }
         break;
      }
   }

   private void onLanguages(SettingsPacket p) {
      this.canvas.closeBusyBox();
      String[] names = p.getStringArrayField((short) 1);
      String[] codes = p.getStringArrayField((short) 2);
      String[] links = p.getStringArrayField((short) 3);
      ActionMenu menu = new ActionMenu(57, StringTable.text(172));
      if (names != null) {
         for (int i = 0; i < names.length; i++) {
            // links and codes must be at least as long as names.
            menu.addItem(names[i], links[i]);
            ((ChoiceItem) menu.items.lastElement()).code = codes[i];
         }
      }
      this.canvas.addMenu(menu);
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   // The downloaded pack becomes the active language, as the built-in one does on screen 67.
   private void onLanguagePack(SettingsPacket p) {
      SettingsPacket[] packs = SettingsPacket.parseAll(p.getBytesField((short) 1));
      this.canvas.closeBusyBox();
      // The session changes only when the pack was stored, and the server is then told the pack's
      // language (field 1).
      if (packs != null && BrowserCanvas.saveProfileRecord(packs[0])) {
         this.canvas.removeCommands();
         this.canvas.popOverlay();
         this.canvas.clearDialogs();
         this.canvas.form = null;
         this.canvas.introForm = null;
         this.sendLanguage(packs[0].getStringField((short) 1));
      }
      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }
}
