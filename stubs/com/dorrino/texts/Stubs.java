// Starts the stand-ins for what lies outside the app: the inbox server (InboxServer) with its relay
// phone (RelayPhone), and Orbot (Orbot). Run: mvn -q test-compile exec:java@stubs
// [-Dexec.args="<server port> <socks port>"], then type the relay phone's commands (help).
package com.dorrino.texts;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-ins' console, and the static handle tests start and drive them with. */
public final class Stubs {
    /** The app's default server, R.string.default_server. */
    static final int PORT = 8790;
    private static final String HELP = "Relay phone commands:\n"
        + "  text <number> <message>            a text arrives from that number\n"
        + "  picture <number> <file> [caption]  a picture (or any file) arrives\n"
        + "  offline [minutes]                  the relay phone goes offline (as if minutes ago)\n"
        + "  online                             it comes back and sends what waited\n"
        + "  relay                              a second relay phone shows its code\n"
        + "  device                             another device shows a code to approve in Settings\n"
        + "  invite                             a code for a second phone to join the inbox\n"
        + "  quit";

    static InboxServer server;
    static Orbot orbot;

    private Stubs() {}

    /** Starts the inbox server with a relay phone showing its code, and Orbot; port 0 is any free one. */
    static synchronized void start(int port, int socksPort) throws Exception {
        stop();
        server = new InboxServer(port);
        orbot = new Orbot(socksPort);
        say("Inbox server: " + server.url() + "   Orbot (SOCKS5): 127.0.0.1:" + orbot.port());
        RelayPhone.active = null;
        new RelayPhone(server, "relay");
    }

    static synchronized void stop() throws InterruptedException {
        if (server != null) server.stop();
        if (orbot != null) orbot.stop();
        server = null;
        orbot = null;
    }

    /** The relay phone that texts arrive at: the last one linked, else the first. */
    static RelayPhone relay() { return RelayPhone.active; }

    static synchronized void say(String line) { System.out.println(line); }

    /** A JSON object from name, value pairs; a null value leaves the name out. */
    static JSONObject o(Object... pairs) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? Integer.parseInt(args[1]) : Tor.socksPort);
        say(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "text": relay().text(w[1], w[2]); break;
                    case "picture":
                        String[] f = w[2].split("\\s+", 2);
                        relay().picture(w[1], new File(f[0]), f.length > 1 ? f[1] : "");
                        break;
                    case "offline": relay().offline(w.length > 1 ? Integer.parseInt(w[1]) : 0); break;
                    case "online": relay().online(); break;
                    case "relay": new RelayPhone(server, "relay"); break;
                    case "device": new RelayPhone(server, "phone"); break;
                    case "invite": relay().invite(); break;
                    case "quit": stop(); System.exit(0); break;
                    case "": break;
                    default: say(HELP);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                say(HELP);
            } catch (InboxServer.No no) {
                say("  refused: " + no.error);
            } catch (Exception e) {
                say("  " + e.getMessage());
            }
        }
        Thread.currentThread().join(); // no console: serve until stopped
    }
}
