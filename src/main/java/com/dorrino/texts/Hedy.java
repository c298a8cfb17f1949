/*
 * Runs each inbox request over one HttpURLConnection: call sets the method, the accept header and,
 * when a token is held, the bearer header, sends any body, then reads whichever stream carries the
 * answer and parses it as a JSON object. get and post allow 30 s to read, upload 60 s, all with 15
 * s to connect. Any status outside 2xx becomes ApiException, whose unlinked flag is what the sync
 * service checks before unlinking this phone.
 */
package com.dorrino.texts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inbox server's HTTP/JSON API. A device's calls carry its token as a bearer credential; the
 * calls made before a link exists carry none. Every connection goes through {@link Tor#open}.
 * Every answer is a JSON object; anything else, and every failure, is an {@link IOException}.
 */
final class Hedy {

    private final String server;
    private final String token;

    Hedy(Link link) { this(link.server, link.token); }

    /** token is null for the calls made without a link. */
    Hedy(String server, String token) {
        // One trailing slash is dropped so that server + path, with paths starting at "/", never
        // doubles it.
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        this.token = token;
    }

    /** An error status from the server. */
    static final class ApiException extends IOException {
        /** The HTTP status. */
        final int code;
        /** The server's own words, shown as written; "" when it said none. */
        final String said;
        /** This device isn't linked any more: its token was revoked or is unknown. */
        final boolean unlinked;

        ApiException(int code, String said, boolean unlinked) {
            // With no said text the message falls back to the status, for example "HTTP 503".
            super(said.isEmpty() ? "HTTP " + code : said);
            this.code = code;
            this.said = said;
            this.unlinked = unlinked;
        }
    }

    JSONObject get(String path) throws IOException {
        return call("GET", path, null, null, 30000);
    }

    JSONObject post(String path, JSONObject body) throws IOException {
        return call("POST", path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), 30000);
    }

    /** Files a sealed original or preview; the path the server stored it under, "" when it names none. */
    String upload(String conv, String fp, long ts, String kind, byte[] sealed) throws IOException {
        // conv, fp and kind go through Inbox.enc; ts is a number and goes in as written.
        return call("POST", "/v2/upload?conv=" + Inbox.enc(conv) + "&ts=" + ts + "&fp=" + Inbox.enc(fp)
                + "&kind=" + Inbox.enc(kind), "application/octet-stream", sealed, 60000).optString("path", "");
    }

    private JSONObject call(String method, String path, String type, byte[] body, int readMs) throws IOException {
        HttpURLConnection c = Tor.open(new URL(server + path), 15000, readMs);
        try {
            c.setRequestMethod(method);
            c.setRequestProperty("accept", "application/json");
            if (token != null) c.setRequestProperty("authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("content-type", type);
                // The length is known up front, so the body goes out with a fixed Content-Length
                // instead of in chunks.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            // Error statuses carry their body on the error stream.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // A missing error stream reads as "", which JSONObject rejects, so answer is null and
            // only the status decides.
            JSONObject answer = object(in == null ? "" : Doorbell.readAll(in));
            if (code < 200 || code >= 300) {
                String said = answer == null ? "" : answer.optString("said", "");
                // A 401 always counts as unlinked, and so does any status whose body has error
                // "unlinked": a 403 with that body is unlinked, a plain 403 is not.
                boolean unlinked = code == HttpURLConnection.HTTP_UNAUTHORIZED || (answer != null && "unlinked".equals(answer.optString("error")));
                throw new ApiException(code, said, unlinked);
            }
            if (answer == null) throw new IOException("The inbox answered with something that isn't JSON.");
            return answer;
        } finally {
            // The connection is released on every path, thrown errors included.
            c.disconnect();
        }
    }

    /** The text as a JSON object, or null when it is not one. */
    private static JSONObject object(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException notObject) {
            return null;
        }
    }
}
