package com.dorrino.texts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// The shapes the inbox is built from: messages, conversations, the owner's
// devices and what the relay reports about itself.
final class Model {
    private Model() {}

    /**
     * Equal times fall back to k, so messages sharing a time always sort the same way.
     */
    static final Comparator<Msg> BY_TIME = (a, b) -> {
        int c = Long.compare(a.ts, b.ts);
        if (c != 0) return c;
        return a.k.compareTo(b.k);
    };

    // Drops repeated copies that share a seal, keeping the first one unless
    // a later copy is checked where the kept one isn't, then sorts by time.
    static List<Msg> tidy(List<Msg> input) {
        // Maps a seal to its index in out. The indices stay valid because out is only appended to
        // or set in place until the sort.
        Map<String, Integer> fingerprinted = new HashMap<>();
        List<Msg> out = new ArrayList<>();
        for (Msg msg : input) {
            if (msg == null) continue;
            // An empty seal is never treated as a repeat; each such message is kept.
            if (!msg.seal.isEmpty() && fingerprinted.containsKey(msg.seal)) {
                int held = fingerprinted.get(msg.seal);
                // Among copies that are all checked or all unchecked, the first one stays.
                if (out.get(held).unchecked && !msg.unchecked) {
                    out.set(held, msg);
                }
                continue;
            }
            if (!msg.seal.isEmpty()) fingerprinted.put(msg.seal, out.size());
            out.add(msg);
        }
        // List.sort is stable, so messages comparing equal keep their input order.
        out.sort(BY_TIME);
        return out;
    }

    // Messages in the same direction from the same sender, less than three
    // minutes apart, are one run.
    static boolean sameRun(Msg a, Msg b) {
        if (a == null || b == null) return false;
        // 179,999 ms apart is one run; exactly 180,000 is not. abs() makes the order of a and b
        // irrelevant.
        return a.dir.equals(b.dir) && a.sender.equals(b.sender)
                && Math.abs(a.ts - b.ts) < 180_000;
    }

    // A text message as it's drawn.
    static final class Msg {
        int tries;
        boolean moved;
        boolean temp;
        String k = "", conv = "", dir = "in", status = "", via = "", src = "";
        String code = "", seal = "";
        long ts;
        boolean read;
        boolean history;
        boolean unchecked;
        String text = "";
        String sender = "";
        boolean group;
        String name = "";
        String cid = "";
        Media media;
        boolean out() { return "out".equals(dir); }
        // Whether the two would draw the same, so an unchanged row isn't redrawn.
        boolean same(Msg o) {
            // tries isn't compared, so a change to it alone doesn't count as a difference.
            return o != null && k.equals(o.k) && conv.equals(o.conv)
                    && dir.equals(o.dir) && status.equals(o.status)
                    && ts == o.ts && read == o.read && history == o.history
                    && via.equals(o.via) && src.equals(o.src)
                    && code.equals(o.code) && seal.equals(o.seal)
                    && unchecked == o.unchecked
                    && text.equals(o.text)
                    && sender.equals(o.sender) && name.equals(o.name)
                    && group == o.group && moved == o.moved && temp == o.temp
                    && cid.equals(o.cid)
                    && (media == null ? o.media == null : media.same(o.media));
        }
    }

    // An attachment that came with a message.
    static final class Media {
        String mime = "";
        long w, h, bytes;
        // Where the full file is, as the relay named it.
        String path;
        // The small version.
        String preview;
        boolean blocked;
        // The phone's own photo, shown before anything was sent.
        String localUri;

        String kind() { return Opener.mediaKind(mime); }

        boolean same(Media o) {
            return o != null && mime.equals(o.mime) && w == o.w && h == o.h
                    && bytes == o.bytes && Objects.equals(path, o.path)
                    && Objects.equals(preview, o.preview)
                    && blocked == o.blocked;
        }
    }

    // One conversation in the list.
    static final class Conv {
        String conv = "", name = "Unknown", lastText = "";
        String lastDir = "in", lastSender = "";
        boolean group;
        long lastTs;
        boolean canReply = true;
        int unread;
        boolean filtered;
        String filteredBy = "";
        /**
         * An immutable empty list; replace it with a new list rather than adding to it.
         */
        List<String> aliases = Collections.emptyList();
        String aliasKey = "";

        Conv copy() {
            Conv c = new Conv();
            c.conv = conv; c.name = name; c.group = group; c.lastTs = lastTs;
            c.lastText = lastText; c.lastDir = lastDir; c.lastSender = lastSender;
            c.canReply = canReply; c.unread = unread; c.filtered = filtered;
            // The copy shares the same aliases list rather than a new one.
            c.filteredBy = filteredBy; c.aliases = aliases; c.aliasKey = aliasKey;
            return c;
        }
        // Whether the list row would look the same.
        boolean sameSummary(Conv o) {
            // aliasKey stands in for the aliases list, and conv isn't compared.
            return o != null && name.equals(o.name) && group == o.group
                    && lastTs == o.lastTs && lastText.equals(o.lastText)
                    && lastDir.equals(o.lastDir) && lastSender.equals(o.lastSender)
                    && unread == o.unread && canReply == o.canReply
                    && filtered == o.filtered && filteredBy.equals(o.filteredBy)
                    && aliasKey.equals(o.aliasKey);
        }
    }

    // One of the owner's devices, as the relay lists it.
    static final class Device {
        String id = "", role = "", name = "";
        long at;
        boolean you;
    }

    // What the relay last reported about itself and its phone.
    static final class Relay {
        Boolean listening;
        // When the relay phone last checked in, in ms; 0 when it never did.
        long lastSeen;
        boolean charging;
        // NaN when the phone never reported it.
        /**
         * Test with Double.isNaN. NaN never equals itself, so == NaN is always false.
         */
        double battery = Double.NaN;
        double queued = Double.NaN;
        String note = "";
        String model = "";
        // Null when the relay never said.
        Boolean smsFallback;
        Boolean imageReply;
        long mmsMax;
        Store store;
    }

    // The phone's message store and how its history import is going.
    static final class Store {
        boolean allowed;
        boolean historyMedia;
        long lastScan;
        long historyDone;
        long historyTotal;
        long historyAt;
        String historyState = "";
        String historyNote = "";
    }
}
