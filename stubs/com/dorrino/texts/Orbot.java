// Stand-in for Orbot (a host program): Tor's SOCKS5 port on loopback. It takes the handshake
// Tor.connect writes (username/password, or none) and connects the named host and port on this
// machine only, a .onion name to the stand-in server on loopback; it refuses any other address.
package com.dorrino.texts;

import static com.dorrino.texts.Stubs.say;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A SOCKS5 listener (RFC 1928, RFC 1929) whose connections stay on loopback. */
final class Orbot {
    private final ServerSocket listener;

    Orbot(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket c = listener.accept();
                    daemon(() -> serve(c));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    int port() { return listener.getLocalPort(); }

    void stop() {
        try { listener.close(); } catch (IOException ignored) {}
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "orbot");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Greeting, login when offered, CONNECT, then the pipe both ways. */
    private static void serve(Socket c) {
        try (Socket client = c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] offered = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(offered);
            String methods = new String(offered, StandardCharsets.ISO_8859_1);
            int pick = methods.indexOf(2) >= 0 ? 2 : methods.indexOf(0) >= 0 ? 0 : 0xff;
            out.write(new byte[] { 5, (byte) pick });
            if (pick == 0xff) return;
            if (pick == 2) {
                in.readUnsignedByte();
                in.skipNBytes(in.readUnsignedByte());
                in.skipNBytes(in.readUnsignedByte());
                out.write(new byte[] { 1, 0 });
            }
            int version = in.readUnsignedByte(), command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] name = new byte[type == 3 ? in.readUnsignedByte() : type == 1 ? 4 : 16];
            in.readFully(name);
            String host = type == 3 ? new String(name, StandardCharsets.US_ASCII) : InetAddress.getByAddress(name).getHostAddress();
            int port = in.readUnsignedShort();
            if (version != 5 || command != 1 || !(Tor.isOnion(host) || host.equals("localhost") || host.equals("127.0.0.1"))) {
                say("orbot: refused " + host + ":" + port + " (only this machine)");
                out.write(new byte[] { 5, 2, 0, 1, 0, 0, 0, 0, 0, 0 });
                return;
            }
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
                Thread back = daemon(() -> copy(up, client));
                copy(client, up);
                back.join();
            } catch (IOException down) {
                out.write(new byte[] { 5, 5, 0, 1, 0, 0, 0, 0, 0, 0 });
            }
        } catch (IOException | InterruptedException ignored) {
            // the app or the server hung up
        }
    }

    private static void copy(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) {}
        try { to.shutdownOutput(); } catch (IOException ignored) {}
    }
}
