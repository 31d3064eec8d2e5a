/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * Transports: one loopback port speaks both the frame socket and HTTP.
 *
 * Build and run (from the project root):
 *   javac -d target/stubs-classes $(find stubs/server -name '*.java')
 *   java -cp target/stubs-classes stubs.server.Server <port> [seedfile]
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Listens on 127.0.0.1 only. A connection whose first byte is the frame marker (2) is a socket
 * session: frames both ways until either side closes. Anything else is read as HTTP: POST bodies
 * are frames for a session and the response carries the frames queued for it; GET serves site
 * pages and images directly.
 */
public final class Server {

    /** HTTP sessions that have not polled for this long are ended (logged out). */
    static final long HTTP_IDLE_MS = 10 * 60 * 1000L;

    final Store store;
    final Handlers handlers;

    Server(Store store) {
        this.store = store;
        this.handlers = new Handlers(store);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/stubs-classes stubs.server.Server <port> [seedfile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Store store = new Store(port);
        if (args.length > 1) store.loadSeed(java.nio.file.Path.of(args[1]));
        Server server = new Server(store);
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Store.log("listening on 127.0.0.1:" + port + " (socket frames and HTTP)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "shutdown"));
        Thread reaper = new Thread(server::reapIdle, "reaper");
        reaper.setDaemon(true);
        reaper.start();
        while (true) {
            Socket s = ss.accept();
            Thread t = new Thread(() -> server.serve(s), "conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
            in.mark(1);
            int first = in.read();
            if (first < 0) return;
            in.reset();
            if (first == Codec.MARKER) {
                serveSocket(sock, in);
            } else {
                serveHttp(sock, in);
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    // ------------------------------------------------------------------ socket transport

    private void serveSocket(Socket sock, InputStream in) throws IOException {
        Session session = new Session(null);
        OutputStream out = sock.getOutputStream();
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    Codec f = session.queue.take();
                    if (f == Session.CLOSE) break;
                    synchronized (out) {
                        f.writeTo(out);
                        if (session.queue.isEmpty()) out.flush();
                    }
                    Store.trace("-> " + session.label() + " " + f);
                }
            } catch (Exception e) {
                // socket gone
            }
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }, "writer-" + sock.getPort());
        writer.setDaemon(true);
        writer.start();
        Store.log("socket session from port " + sock.getPort());
        try {
            Codec f;
            while (!session.closed && (f = Codec.read(in)) != null) {
                Store.trace("<- " + session.label() + " " + f);
                handle(session, f);
            }
        } finally {
            synchronized (store) {
                handlers.disconnected(session);
            }
            session.queue.offer(Session.CLOSE);
        }
    }

    /** One request; a fault in a handler is logged and answered with error 1, the session goes on. */
    private void handle(Session session, Codec f) {
        synchronized (store) {
            try {
                handlers.handle(session, f);
            } catch (RuntimeException e) {
                Store.log("request " + f.id + " failed: " + e);
                e.printStackTrace();
                Handlers.error(session, f.id, 500, "The server could not do that: " + e, -1);
            }
        }
    }

    // ------------------------------------------------------------------ HTTP transport

    private void serveHttp(Socket sock, InputStream in) throws IOException {
        sock.setSoTimeout(30000);
        OutputStream out = sock.getOutputStream();
        while (true) {
            String requestLine;
            try {
                requestLine = readLine(in);
            } catch (SocketTimeoutException e) {
                return;
            }
            if (requestLine == null) return;
            if (requestLine.isEmpty()) continue;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            byte[] body = readBody(in, headers);
            boolean keepAlive = !"close".equalsIgnoreCase(headers.get("connection"))
                    && (parts.length < 3 || !parts[2].equals("HTTP/1.0"));
            Response r;
            try {
                if (method.equals("POST") && !isSitePath(target)) {
                    // the frame transport
                    r = poll(target, headers, body);
                } else if (method.equals("POST") || method.equals("GET") || method.equals("HEAD")) {
                    synchronized (store) {
                        r = handlers.fetchDirect(target, method.equals("POST") ? body : null);
                    }
                } else {
                    r = new Response(405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                r = new Response(400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
            writeResponse(out, r, method.equals("HEAD"), keepAlive);
            if (!keepAlive) return;
        }
    }

    /** A site page or image asked for directly (not through the frame transport). */
    private static boolean isSitePath(String target) {
        return target.startsWith("/sites/") || target.startsWith("/img/");
    }

    /**
     * One HTTP exchange of the frame transport: the body's frames are handled for the session
     * the request names; the response body is every frame queued for that session.
     */
    private Response poll(String target, Map<String, String> headers, byte[] body) throws IOException {
        List<Codec> frames = Codec.readAll(body);
        Session session;
        synchronized (store) {
            session = findHttpSession(target, headers, frames);
            session.lastSeen = System.currentTimeMillis();
            for (Codec f : frames) {
                Store.trace("<- " + session.label() + " " + f);
                handle(session, f);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        List<Codec> drained = new ArrayList<>();
        session.queue.drainTo(drained);
        for (Codec f : drained) {
            if (f == Session.CLOSE) continue;
            Store.trace("-> " + session.label() + " " + f);
            bo.write(f.toBytes());
        }
        if (session.closed) {
            synchronized (store) {
                store.httpSessions.remove(session.id);
            }
        }
        Response r = new Response(200, "application/octet-stream", bo.toByteArray());
        r.headers.put(Handlers.SESSION_HEADER, Long.toString(session.id));
        return r;
    }

    private Session findHttpSession(String target, Map<String, String> headers, List<Codec> frames) {
        long sid = 0;
        String h = headers.get(Handlers.SESSION_HEADER.toLowerCase(Locale.ROOT));
        if (h != null) sid = parseLong(h);
        if (sid == 0) {
            String q = Pages.query(target).get(Handlers.SESSION_PARAM);
            if (q != null) sid = parseLong(q);
        }
        Session s = sid == 0 ? null : store.httpSessions.get(sid);
        if (s == null) {
            s = new Session(store);
            store.httpSessions.put(s.id, s);
            Store.log("http session " + s.id + (sid != 0 ? " (unknown id " + sid + " given)" : ""));
        }
        return s;
    }

    /** Tells the socket sessions (3) and gives their writers a moment to send it. */
    private void shutdown() {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (a.session != null && !a.session.http) a.session.send(new Codec(3).put(1, "The server is shutting down."));
            }
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void reapIdle() {
        while (true) {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (store) {
                for (Session s : new ArrayList<>(store.httpSessions.values())) {
                    if (now - s.lastSeen > HTTP_IDLE_MS) {
                        store.httpSessions.remove(s.id);
                        handlers.disconnected(s);
                    }
                }
            }
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') bo.write(c);
            if (bo.size() > 16384) throw new IOException("header line too long");
        }
        if (c < 0 && bo.size() == 0) return null;
        return bo.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    String l;
                    while ((l = readLine(in)) != null && !l.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                copy(in, bo, size);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            int len = Integer.parseInt(headers.get("content-length"));
            if (len < 0 || len > Codec.MAX_FRAME) throw new IOException("bad content length");
            copy(in, bo, len);
        }
        return bo.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream bo, int len) throws IOException {
        byte[] buf = new byte[8192];
        while (len > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, len));
            if (n < 0) throw new IOException("body ended early");
            bo.write(buf, 0, n);
            len -= n;
        }
    }

    private static void writeResponse(OutputStream out, Response r, boolean head, boolean keepAlive) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        sb.append("Content-Type: ").append(r.contentType).append("\r\n");
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        sb.append("Cache-Control: no-cache\r\n");
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Status";
        }
    }

    /** An HTTP answer (also used for pages and images fetched through frames). */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One connected client: a socket, or an HTTP session known by its id. */
    static final class Session {
        static final Codec CLOSE = new Codec(-1);
        private static long nextId = System.currentTimeMillis() % 1000000L * 1000L;

        final long id;
        final LinkedBlockingQueue<Codec> queue = new LinkedBlockingQueue<>();
        final boolean http;
        volatile boolean closed;
        long lastSeen = System.currentTimeMillis();
        /** Logged-in account, or null. */
        Store.Account account;
        /** Whether the alerts tab is open (alerts are pushed while it is). */
        boolean alertsOpen;
        /** Language from the hello or 952; text style of the next chat lines (501). */
        String language = "en-US", style;
        int colour = -1;
        /** The last username the username page found free (212 carries none). */
        String checkedUsername;
        /** Solved a captcha raised after failed log-ins. */
        boolean captchaOk;
        /** Room-list page shown per category (716 paging). */
        final Map<Integer, Integer> roomPages = new java.util.HashMap<>();

        Session(Store httpStore) {
            synchronized (Session.class) {
                this.id = ++nextId;
            }
            this.http = httpStore != null;
        }

        void send(Codec f) {
            if (!closed) queue.add(f);
        }

        void close() {
            closed = true;
            queue.add(CLOSE);
        }

        String label() {
            return (http ? "h" : "s") + id + (account != null ? "/" + account.name : "");
        }
    }
}
