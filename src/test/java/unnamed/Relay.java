package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A loopback port between the app and the server, for connection tests: it passes bytes both
 * ways, or (forward false) takes connections and never answers; cut() drops every connection
 * without a word and stops listening, as a server that went away; reopen() listens again.
 */
final class Relay implements Runnable {

   final int port;
   volatile boolean forward = true;
   /** Connections the app closed while they were held (forward false). */
   volatile int closedByApp;
   private final int serverPort;
   private volatile ServerSocket listener;
   private final Vector<Socket> open = new Vector<>();

   Relay(int serverPort) throws Exception {
      this.serverPort = serverPort;
      listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      port = listener.getLocalPort();
      start();
   }

   private void start() {
      Thread t = new Thread(this, "relay");
      t.setDaemon(true);
      t.start();
   }

   public void run() {
      // Read once per thread. After cut() and reopen(), this thread's accept fails on the old
      // closed listener and the thread ends, while start() runs a new thread on the new listener.
      ServerSocket l = listener;
      try {
         while (true) {
            Socket app = l.accept();
            // Added before the forward check so that cut() also closes held connections.
            open.add(app);
            if (!forward) {
               hold(app);
               continue;
            }
            // Each app connection gets its own server connection. forward is read per accepted
            // connection, so changing it affects only later ones.
            Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
            open.add(server);
            pipe(app.getInputStream(), server.getOutputStream());
            pipe(server.getInputStream(), app.getOutputStream());
         }
      } catch (Exception e) {
         // listener closed
      }
   }

   private void hold(Socket app) {
      Thread t = new Thread(() -> {
         try {
            InputStream in = app.getInputStream();
            while (in.read() >= 0) {
               // the hello is read and never answered
            }
            // Reached only on a clean end of stream, when the app closed the connection; a cut
            // ends in the exception instead.
            closedByApp++;
         } catch (Exception e) {
            // cut
         }
      });
      t.setDaemon(true);
      t.start();
   }

   private static void pipe(InputStream in, OutputStream out) {
      Thread t = new Thread(() -> {
         byte[] b = new byte[4096];
         try {
            for (int n; (n = in.read(b)) > 0;) {
               out.write(b, 0, n);
               out.flush();
            }
         } catch (Exception e) {
            // closed
         }
         // Closing a socket's stream closes the socket, so when either direction ends, both
         // sockets go down and the other pipe stops too.
         try {
            out.close();
         } catch (Exception e) {
            // closed
         }
      });
      t.setDaemon(true);
      t.start();
   }

   void cut() throws Exception {
      listener.close();
      for (Socket s : open) {
         s.close();
      }
      open.clear();
   }

   void reopen() throws Exception {
      // Binds the same port, so the app reconnects to the address it already has; cut() must have
      // closed the old listener first.
      listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      start();
   }
}
