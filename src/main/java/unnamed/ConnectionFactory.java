package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * One connection to the gateway. Mode 2 opens "socket://host:port" and exchanges SettingsPacket
 * frames back to back; a reader thread hands every frame to the GatewayThread. Mode 1 POSTs the
 * frames to the gateway URL and hands over the frames of the response body. DelayedTask fires
 * the connect (3), response (2) and idle (1) timeouts.
 */
public final class ConnectionFactory implements Runnable {

   /** Time allowed to open the connection. */
   private static final long CONNECT_TIMEOUT = 20000L;
   /** Time allowed for an answer to a ping or an HTTP request. */
   private static final long RESPONSE_TIMEOUT = 30000L;

   private GatewayThread gateway;
   private int mode;
   private String address;
   private long idleMillis;
   /**
    * Each connection has its own Timer. close cancels it, and a cancelled Timer cannot schedule
    * again, so a new factory is needed to reconnect.
    */
   private Timer timer = new Timer();
   private DelayedTask connectTask;
   private DelayedTask responseTask;
   private DelayedTask idleTask;
   private StreamConnection socket;
   private InputStream input;
   private OutputStream output;
   private HttpConnection request;
   private boolean open;
   private boolean lost;

   /**
    * mode 2 = socket, address "socket://host:port"; mode 1 = HTTP, address = the POST URL.
    * idleMillis is the quiet time after which onIdleTimeout asks for a ping or a poll.
    */
   public ConnectionFactory(GatewayThread gateway, int mode, String address, long idleMillis) {
      this.gateway = gateway;
      this.mode = mode;
      this.address = address;
      this.idleMillis = idleMillis;
   }

   public final int getMode() {
      return this.mode;
   }

   /**
    * HTTP: the URL of the next requests, e.g. with the session id once the hello reply gave one.
    */
   public final synchronized void setAddress(String address) {
      this.address = address;
   }

   public final synchronized boolean isOpen() {
      return this.open;
   }

   /**
    * Opens the transport. A socket is connected at once and its reader thread started; HTTP
    * connects per request, so only the idle timer starts here. Returns false on failure, which is
    * logged with BrowserCanvas.appendLog and reported once through GatewayThread.connectionLost.
    */
   public final boolean open() {
      if (this.mode == 1) {
         synchronized (this) {
            this.open = true;
         }
         this.touch();
         return true;
      }

      synchronized (this) {
         // The timeout is scheduled before the blocking Connector.open, so a connect that hangs is
         // still cut off.
         this.connectTask = new DelayedTask(this, 3);
         this.timer.schedule(this.connectTask, CONNECT_TIMEOUT);
      }
      try {
         StreamConnection connection = (StreamConnection) Connector.open(this.address, Connector.READ_WRITE, true);
         synchronized (this) {
            if (this.connectTask == null) {
               // The connect timeout fired while Connector.open was still blocked and has
               // already reported the failure.
               connection.close();
               return false;
            }
            this.connectTask.cancel();
            this.connectTask = null;
            this.socket = connection;
            this.input = connection.openInputStream();
            this.output = connection.openOutputStream();
            this.open = true;
         }
      } catch (Exception e) {
         BrowserCanvas.appendLog(new StringBuffer("open ").append(e.toString()).toString(), false);
         this.lose();
         return false;
      }
      this.touch();
      // The reader starts only after the streams are stored, because run takes input under the
      // lock.
      new Thread(this).start();
      return true;
   }

   /**
    * Sends the frames. On a socket they are written back to back. Over HTTP they form one POST
    * body (an empty body is a poll) and every frame of the response goes to the gateway before
    * this returns. Throws IOException when the connection failed; it is closed and the loss
    * reported by then.
    */
   public final void send(SettingsPacket[] frames, boolean expectReply) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int i = 0; i < frames.length; i++) {
         byte[] data = frames[i].toBytes();
         body.write(data, 0, data.length);
      }
      byte[] data = body.toByteArray();
      if (this.mode == 2) {
         OutputStream out;
         // The stream is read under the lock but written outside it, so close never waits behind a
         // blocked write.
         synchronized (this) {
            out = this.output;
         }
         if (out == null) {
            this.lose();
            throw new IOException("closed");
         }
         try {
            out.write(data);
            out.flush();
         } catch (IOException e) {
            BrowserCanvas.appendLog(new StringBuffer("write ").append(e.toString()).toString(), false);
            this.lose();
            throw e;
         }
         // The response timer runs only when a reply is expected. The reader stops it when the
         // next frame arrives.
         if (expectReply) {
            this.waitForReply();
         }
         this.touch();
         return;
      }
      this.post(data);
   }

   // One HTTP exchange: POST the frames, read the whole response and dispatch its frames.
   private void post(byte[] data) throws IOException {
      HttpConnection connection = null;
      byte[] reply;
      try {
         String url;
         synchronized (this) {
            url = this.address;
         }
         connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
         synchronized (this) {
            // The pending request is kept so close can abort an exchange that hangs.
            this.request = connection;
         }
         // The timer starts before the POST is written, so it covers the whole exchange. The
         // finally block stops it.
         this.waitForReply();
         connection.setRequestMethod(HttpConnection.POST);
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         connection.setRequestProperty("Content-Length", String.valueOf(data.length));
         OutputStream out = connection.openOutputStream();
         out.write(data);
         out.close();
         int status = connection.getResponseCode();
         if (status != HttpConnection.HTTP_OK) {
            throw new IOException(new StringBuffer("HTTP ").append(status).toString());
         }
         InputStream in = connection.openInputStream();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int n;
         // The whole body is read to its end before any frame is handed on.
         while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
         }
         in.close();
         reply = buffer.toByteArray();
      } catch (IOException e) {
         BrowserCanvas.appendLog(new StringBuffer("post ").append(e.toString()).toString(), false);
         this.lose();
         throw e;
      } finally {
         synchronized (this) {
            if (this.responseTask != null) {
               this.responseTask.cancel();
               this.responseTask = null;
            }
            this.request = null;
         }
         if (connection != null) {
            try {
               connection.close();
            } catch (IOException e) {
            }
         }
      }
      // The frames are dispatched only after the HTTP connection is closed and outside the lock.
      this.touch();
      SettingsPacket[] packets = SettingsPacket.parseAll(reply);
      if (packets != null) {
         for (int i = 0; i < packets.length; i++) {
            this.gateway.received(this, packets[i]);
         }
      }
   }

   /**
    * The socket reader: every frame goes to the gateway. A read error or the end of the stream
    * closes the connection and reports the loss.
    */
   public final void run() {
      InputStream in;
      synchronized (this) {
         in = this.input;
      }
      try {
         DataInputStream stream = new DataInputStream(in);
         // When close clears open, the loop ends. The read that then fails is not logged.
         while (this.isOpen()) {
            SettingsPacket packet = new SettingsPacket();
            packet.readFrom(stream);
            // Any frame counts as the awaited answer.
            synchronized (this) {
               if (this.responseTask != null) {
                  this.responseTask.cancel();
                  this.responseTask = null;
               }
            }
            this.touch();
            this.gateway.received(this, packet);
         }
      } catch (Throwable t) {
         if (this.isOpen()) {
            BrowserCanvas.appendLog(new StringBuffer("read ").append(t.toString()).toString(), false);
         }
      }
      this.lose();
   }

   // Closes the connection and reports the loss to the gateway, only once per connection.
   private void lose() {
      synchronized (this) {
         // lost makes sure connectionLost runs at most once. close also sets it, so a deliberate
         // close is never reported as a loss.
         if (this.lost) {
            return;
         }
         this.lost = true;
      }
      this.close();
      this.gateway.connectionLost(this);
   }

   /**
    * Closes the transport and stops the timers. A connection closed this way is not reported as
    * lost, so the reader thread ends quietly.
    */
   public final void close() {
      StreamConnection connection;
      InputStream in;
      OutputStream out;
      HttpConnection pending;
      // The fields are taken and cleared under the lock. The closes happen outside it, so a thread
      // blocked on a stream cannot hold up the lock.
      synchronized (this) {
         this.lost = true;
         this.open = false;
         connection = this.socket;
         in = this.input;
         out = this.output;
         pending = this.request;
         this.socket = null;
         this.input = null;
         this.output = null;
         this.request = null;
         // Clearing connectTask makes a connect still blocked in open() close its connection and
         // return false. It also makes onConnectTimeout do nothing.
         this.connectTask = null;
         this.timer.cancel();
      }
      try {
         if (in != null) {
            in.close();
         }
      } catch (IOException e) {
      }
      try {
         if (out != null) {
            out.close();
         }
      } catch (IOException e) {
      }
      try {
         if (connection != null) {
            connection.close();
         }
      } catch (IOException e) {
      }
      try {
         if (pending != null) {
            pending.close();
         }
      } catch (IOException e) {
      }
   }

   /** DelayedTask 3: the socket did not connect in time. */
   public final void onConnectTimeout() {
      synchronized (this) {
         // null means the connect already finished or the connection was closed.
         if (this.connectTask == null) {
            return;
         }
         this.connectTask = null;
      }
      BrowserCanvas.appendLog("connect timeout", false);
      this.lose();
   }

   /** DelayedTask 2: no answer in time; the connection is dropped. */
   public final void onResponseTimeout() {
      BrowserCanvas.appendLog("response timeout", false);
      this.lose();
   }

   /** DelayedTask 1: nothing was sent or received for idleMillis. */
   public final void onIdleTimeout() {
      if (this.isOpen()) {
         this.gateway.onIdle(this);
      }
   }

   /**
    * Sets the quiet time before the next onIdleTimeout, e.g. after the hello reply or when the
    * user goes idle, and restarts the idle timer.
    */
   public final void setIdleMillis(long idleMillis) {
      // The new value only takes effect through the timer restarted by touch().
      this.idleMillis = idleMillis;
      this.touch();
   }

   // Restarts the idle timer after traffic.
   private synchronized void touch() {
      // No timer is scheduled once closed; the cancelled Timer would throw.
      if (!this.open) {
         return;
      }
      if (this.idleTask != null) {
         this.idleTask.cancel();
      }
      this.idleTask = new DelayedTask(this, 1);
      // idleMillis must not be negative, or Timer.schedule throws.
      this.timer.schedule(this.idleTask, this.idleMillis);
   }

   // Starts the response timer; the next frame read or the end of the HTTP exchange stops it.
   private synchronized void waitForReply() {
      if (!this.open) {
         return;
      }
      if (this.responseTask != null) {
         this.responseTask.cancel();
      }
      this.responseTask = new DelayedTask(this, 2);
      this.timer.schedule(this.responseTask, RESPONSE_TIMEOUT);
   }
}
