/*
 * Runs a WebSocket server on loopback and a Doorbell whose ticket supplier stops and restarts the
 * bell during the first ticket request. The test then waits for the bell to report connected with
 * exactly one socket on the server, stops it, and waits for the server to have none.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The doorbell's socket, started and stopped as the inbox does on resume and pause. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellTest {
    /**
     * Counted down in onStart, so serve() returns only once the server is listening.
     */
    private final CountDownLatch up = new CountDownLatch(1);
    /** A doorbell server on loopback; its connections are the sockets open now. */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        @Override public void onStart() { up.countDown(); }
        @Override public void onOpen(WebSocket ws, ClientHandshake hello) {}
        @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {}
        @Override public void onMessage(WebSocket ws, String message) {}
        @Override public void onError(WebSocket ws, Exception e) {}
    };

    @Before public void serve() throws Exception {
        server.start();
        assertTrue(up.await(10, TimeUnit.SECONDS));
    }

    @After public void down() throws Exception { server.stop(1000); }

    @Test public void stoppedAndStartedWhileATicketIsAskedForItKeepsOneSocketAndStopClosesIt() throws Exception {
        // One-element arrays let the lambdas below set these values.
        Doorbell[] bell = { null };
        Thread[] first = { null };
        bell[0] = new Doorbell("http://127.0.0.1", "inbox", new Doorbell.Listener() {
            @Override public void onRing(String type, JSONObject payload) {}
            @Override public void onStateChange(boolean connected) {}
        }, () -> {
            if (first[0] == null) {
                first[0] = Thread.currentThread();
                bell[0].stop(); // the screen pauses and resumes while this ticket is on its way
                bell[0].start();
            } else {
                try { first[0].join(); } catch (InterruptedException e) { throw new IOException(e); }
            }
            // Both tickets name the same loopback server.
            return new JSONObject().put("webSocketUrl", "ws://127.0.0.1:" + server.getPort() + "/").put("ticket", "t");
        });
        bell[0].start();
        // Waits up to 15 seconds for one connected socket.
        Phone.wait(() -> bell[0].isConnected() && server.getConnections().size() == 1, 15000);
        bell[0].stop();
        Phone.wait(() -> server.getConnections().isEmpty(), 15000);
    }
}
