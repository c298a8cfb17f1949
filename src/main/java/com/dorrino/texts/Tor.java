package com.dorrino.texts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Connections through Orbot's Tor SOCKS5 port. {@link #socket} opens a SOCKS5 connection, with a
 *  verified TLS handshake on top when the scheme asks for it; {@link #open} hands HTTP connections
 *  to a local proxy ({@link Gate}) whose traffic goes through Tor. The SOCKS5 handshake is written
 *  by hand in {@link #connect}. */
final class Tor {

    private Tor() {}

    /** Orbot's package id. */
    static final String ORBOT = "org.torproject.android";
    /** The preference key; when set, everything goes through Tor. */
    static final String PREF = "";
    /** SOCKS5 username, also sent as the password. */
    private static final String USER = "paigr";
    /** Minimum read timeout for connections through Tor. */
    static final int SLOW_MS = 120000;
    static final String NOT_RUNNING = "Tor isn't running. Start Orbot to reach your inbox.";

    /** Loopback address, built without a lookup. */
    private static final InetAddress LOOPBACK;
    static {
        try { LOOPBACK = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 }); }
        catch (UnknownHostException e) { throw new AssertionError(e); }  // numeric — cannot happen
    }

    static volatile int socksPort = 9050;

    private static volatile SharedPreferences prefs;
    /** When the SOCKS port last answered; checks within five seconds of it are skipped. */
    private static volatile long answeredAt;

    static void init(Context c) { prefs = c.getApplicationContext().getSharedPreferences("texts", Context.MODE_PRIVATE); }

    /** Route everything through Tor? True when the preference is set, or before {@link #init}. */
    static boolean wanted() { SharedPreferences p = prefs; return p == null || p.getBoolean(PREF, false); }

    /** Whether a bare host, or the host of a URL, is a {@code .onion} name. */
    static boolean isOnion(String host) {
        String s = host == null ? "" : host.trim().toLowerCase(Locale.US);
        int i = s.indexOf("://");
        if (i >= 0) s = s.substring(i + 3);               // drop the scheme
        int end = s.length();
        for (char c : new char[] { '/', ':', '?', '#' }) {
            int j = s.indexOf(c);
            if (j >= 0 && j < end) end = j;               // the first of these ends the host
        }
        s = s.substring(0, end);
        return s.endsWith(".onion") && s.length() > ".onion".length();
    }

    /** Whether a connection to this host goes through Tor. */
    static boolean through(String host) { return isOnion(host) || wanted(); }

    /** A connection to {@code url}: direct unless {@link #through} says otherwise, in which case it
     *  goes through {@link Gate} with longer minimum timeouts. */
    static HttpURLConnection open(URL url, int connectMs, int slowMs) throws IOException {
        if (!through(url.getHost())) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(slowMs);
            return c;
        }
        check();
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Gate.proxy());
        c.setConnectTimeout(Math.max(connectMs, SLOW_MS / 4));
        c.setReadTimeout(Math.max(slowMs, SLOW_MS));
        return c;
    }

    /** Whether something listens on the SOCKS port. */
    static boolean running() {
        try (Socket s = new Socket(Proxy.NO_PROXY)) {
            s.connect(new InetSocketAddress(LOOPBACK, socksPort), 1500);
            return true;
        } catch (IOException e) { return false; }
    }

    /** Thrown when Tor's SOCKS port doesn't answer. */
    static final class Down extends IOException { Down(String s) { super(s); } }

    /** Throws {@link Down} unless the SOCKS port answered within the last five seconds or answers now. */
    private static void check() throws Down {
        if (System.currentTimeMillis() - answeredAt < 5000) return;  // answered recently — skip the test
        if (!running()) throw new Down(NOT_RUNNING);
        answeredAt = System.currentTimeMillis();
    }

    /** A socket to {@code uri} through Tor, with a verified TLS handshake on the TLS scheme. */
    static Socket socket(URI uri, int timeoutMs) throws IOException {
        boolean tls = "".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
        String host = uri.getHost();
        check();
        Socket s = connect(host, port, timeoutMs);
        if (!tls) return s;
        try {
            // The hostname is checked both by the endpoint algorithm and by the default verifier.
            SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, host, port, true);
            SSLParameters params = ss.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ss.setSSLParameters(params);
            ss.setSoTimeout(timeoutMs);
            ss.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                throw new SSLPeerUnverifiedException(host);
            ss.setSoTimeout(0);
            return ss;
        } catch (Throwable t) {
            close(s);
            throw t;
        }
    }

    /** A stream to {@code host:port} through Tor's SOCKS5 port, by name, so Tor resolves the host.
     *  Throws {@link Down} when the SOCKS port doesn't answer. */
    static Socket connect(String host, int port, int slowMs) throws IOException {
        byte[] name = host == null ? new byte[0] : host.getBytes(StandardCharsets.US_ASCII);
        if (name.length == 0 || name.length > 255 || port <= 0 || port > 65535)
            throw new IOException("no such address");

        Socket s = new Socket(Proxy.NO_PROXY);
        try {
            try { s.connect(new InetSocketAddress(LOOPBACK, socksPort), Math.min(slowMs, 5000)); }
            catch (IOException refused) {
                answeredAt = 0;                                             // make the next check test again
                throw new Down(NOT_RUNNING);
            }
            s.setSoTimeout(slowMs);

            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            // Offer NO-AUTH and USERNAME/PASSWORD, take what the proxy picks.
            out.write(new byte[] { 5, 2, 0, 2 });
            out.flush();
            byte[] picked = read(in, 2);
            if (picked[0] != 5) throw new IOException("not Tor's SOCKS port");
            if (picked[1] == 2) {
                byte[] u = USER.getBytes(StandardCharsets.US_ASCII);
                ByteArrayOutputStream auth = new ByteArrayOutputStream();
                auth.write(1); auth.write(u.length); auth.write(u, 0, u.length);
                auth.write(u.length); auth.write(u, 0, u.length);   // the password mirrors the username
                out.write(auth.toByteArray());
                out.flush();
                if (read(in, 2)[1] != 0) throw new IOException("Tor turned this app away");
            } else if (picked[1] != 0) {
                throw new IOException("Tor turned this app away");
            }
            // CONNECT with a domain name, so the host is resolved by Tor.
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            req.write(new byte[] { 5, 1, 0, 3 }, 0, 4);
            req.write(name.length); req.write(name, 0, name.length);
            req.write(port >> 8);
            req.write(port & 0xff);
            out.write(req.toByteArray());
            out.flush();

            byte[] head = read(in, 4);
            if (head[0] != 5) throw new IOException("not Tor's SOCKS port");
            if (head[1] != 0) throw new IOException("Tor couldn't reach " + host + " (" + (head[1] & 0xff) + ")");
            // Skip the bound address and port as RFC 1928 encodes them.
            int skip = head[3] == 1 ? 4 : head[3] == 4 ? 16 : head[3] == 3 ? (read(in, 1)[0] & 0xff) : -1;
            if (skip < 0) throw new IOException("not Tor's SOCKS port");
            read(in, skip + 2);
            s.setSoTimeout(0);                 // no read timeout past the handshake
            return s;
        } catch (Throwable bad) {
            close(s);
            throw bad;
        }
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int at = 0; at < n; ) {
            int r = in.read(b, at, n - at);
            if (r < 0) throw new IOException("Tor closed the connection");
            at += r;
        }
        return b;
    }

    /** Closes quietly; null is ignored. */
    static void close(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }

    /** Whether Orbot is installed. */
    static boolean orbotInstalled(Context c) {
        try {
            c.getPackageManager().getPackageInfo(ORBOT, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks Orbot to start Tor, and opens Orbot when it can be launched. */
    static void startOrbot(Context c) {
        c.sendBroadcast(new Intent("org.torproject.android.intent.action.START")
                .setPackage(ORBOT)
                .putExtra("org.torproject.android.intent.extra.PACKAGE_NAME", c.getPackageName()));
        Intent ui = c.getPackageManager().getLaunchIntentForPackage(ORBOT);
        if (ui != null) try { c.startActivity(ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (ActivityNotFoundException ignore) {}
    }

    /** Opens Orbot's store page, or its website when no store app handles it. */
    static void getOrbot(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ORBOT))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException ignore) {}
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbot.app"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignore) {}
    }

    /** A loopback HTTP proxy whose connections go through Tor: plain {@code http://} requests are
     *  forwarded as they are, {@code CONNECT} requests become tunnels. */
    static final class Gate {

        private Gate() {}

        private static ServerSocket server;

        static synchronized Proxy proxy() throws IOException {
            if (server == null || server.isClosed()) {
                ServerSocket s = server = new ServerSocket(0, 50, LOOPBACK);
                Thread h = new Thread(() -> accept(s), "");
                h.setDaemon(true);
                h.start();
            }
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(LOOPBACK, server.getLocalPort()));
        }

        private static void accept(ServerSocket s) {
            while (!s.isClosed()) {
                final Socket c;
                try { c = s.accept(); } catch (IOException e) { return; }
                Thread h = new Thread(() -> serve(c), "tor-gate-conn");
                h.setDaemon(true);
                h.start();
            }
        }

        /** Reads the request head, opens the target through Tor, then pipes both ways: a plain
         *  request is passed on whole, a CONNECT is answered and then tunnelled. */
        private static void serve(Socket c) {
            Socket up = null;
            try {
                c.setSoTimeout(60000);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int end = -1;
                while (end < 0) {
                    int r = in.read(buf);
                    if (r < 0 || head.size() + r > 65536) return;
                    head.write(buf, 0, r);
                    end = endOfHead(head.toByteArray());
                }
                byte[] req = head.toByteArray();
                String[] line = new String(req, 0, indexOf(req, (byte) '\r'),
                        StandardCharsets.US_ASCII).split(" ");
                if (line.length != 3) return;
                boolean connect = "CONNECT".equals(line[0]);
                String host; int port;
                if (connect) {
                    int colon = line[1].lastIndexOf(':');
                    if (colon <= 0) return;
                    host = line[1].substring(0, colon);
                    if (host.startsWith("[") && host.endsWith("]"))
                        host = host.substring(1, host.length() - 1);
                    port = Integer.parseInt(line[1].substring(colon + 1));
                } else {
                    URI to = new URI(line[1]);                          // absolute-form, as a proxy client sends
                    if (!"http".equalsIgnoreCase(to.getScheme()) || to.getHost() == null) return;
                    host = to.getHost();
                    port = to.getPort() > 0 ? to.getPort() : 80;
                }
                up = connect(host, port, SLOW_MS);
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    c.getOutputStream().flush();
                    if (req.length > end) up.getOutputStream().write(req, end, req.length - end);
                } else {
                    up.getOutputStream().write(req);
                }
                c.setSoTimeout(0);
                pipe(c, up);
            } catch (IOException | URISyntaxException | RuntimeException dead) {
                // the client or Tor hung up, or the request was malformed
            } finally {
                Tor.close(c);
                Tor.close(up);
            }
        }

        private static void pipe(Socket a, Socket b) throws IOException {
            Thread back = new Thread(() -> copy(b, a), "tor-gate-back");
            back.setDaemon(true);
            back.start();
            copy(a, b);
            try { back.join(); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
        }

        /** Copies until EOF, then shuts down the output of {@code to} so the other direction can
         *  keep flowing. */
        private static void copy(Socket from, Socket to) {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int r; (r = in.read(buf)) > 0; ) {
                    out.write(buf, 0, r);
                    out.flush();
                }
            } catch (IOException dead) {
                // one side hung up — propagate the EOF, below
            }
            try { to.shutdownOutput(); } catch (IOException | UnsupportedOperationException ignore) {}
        }

        private static int endOfHead(byte[] b) {
            for (int i = 3; i < b.length; i++)
                if (b[i] == '\n' && b[i - 1] == '\r' && b[i - 2] == '\n' && b[i - 3] == '\r')
                    return i + 1;
            return -1;
        }

        private static int indexOf(byte[] b, byte c) {
            for (int i = 0; i < b.length; i++) if (b[i] == c) return i;
            return b.length;
        }
    }
}
