package com.dorrino.texts;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain-text phrasing of reactions and replies: builds the readable form
 * ("Loved “Bier”" / "Removed a heart from a picture") and recognises it
 * again when it arrives as a bare message body.
 *
 * Every method here is pure and stateless.
 */
final class Words {

    private Words() {}

    // Opening and closing quote marks, and a short run of symbol characters.
    private static final String OPEN = "[\u201c\"\u201e\u00ab\u2018']";
    private static final String CLOSE = "[\u201d\"\u201c\u00bb\u2019']";
    /**
     * Up to 12 UTF-16 units with no letter, digit, whitespace or double quote. "❤️" is two units,
     * and each surrogate-pair emoji is two as well. Punctuation-only runs such as "!!" also fit,
     * which is why reaction() checks symbol() as well.
     */
    private static final String EMOJI = "[^\\p{L}\\p{N}\\s\"\u201c\u201d]{1,12}";

    // -----------------------------------------------------------------
    //  The six reaction emoji.
    // -----------------------------------------------------------------
    static final String HEART = "\u2764\uFE0F";
    static final String THUMBS_UP = "\uD83D\uDC4D";
    static final String THUMBS_DOWN = "\uD83D\uDC4E";
    static final String LAUGH = "\uD83D\uDE02";
    static final String EXCLAIM = "\u203C\uFE0F";
    static final String QUESTION = "\u2753";

    /**
     * These maps are filled in the static block below, which must stay above WHAT and WHAT_G.
     * Static initializers run in textual order, and those patterns read the KIND_WORDS keys. The
     * keys go into the regex unescaped, so they must not contain metacharacters.
     */
    private static final Map<String, String> REACT_WORDS = new LinkedHashMap<>();
    private static final Map<String, String> REMOVE_WORDS = new LinkedHashMap<>();
    private static final Map<String, String> KIND_WORDS = new LinkedHashMap<>();
    static final Map<String, String> KIND_SAID = new LinkedHashMap<>();
    private static final Map<String, String> KIND_SENT = new LinkedHashMap<>();
    static {
        REACT_WORDS.put("Loved", HEART);
        REACT_WORDS.put("Liked", THUMBS_UP);
        REACT_WORDS.put("Disliked", THUMBS_DOWN);
        REACT_WORDS.put("Laughed at", LAUGH);
        REACT_WORDS.put("Emphasized", EXCLAIM);
        REACT_WORDS.put("Questioned", QUESTION);

        REMOVE_WORDS.put("a heart", HEART);
        REMOVE_WORDS.put("a like", THUMBS_UP);
        REMOVE_WORDS.put("a dislike", THUMBS_DOWN);
        REMOVE_WORDS.put("a laugh", LAUGH);
        REMOVE_WORDS.put("an exclamation", EXCLAIM);
        REMOVE_WORDS.put("a question mark", QUESTION);

        KIND_WORDS.put("an image", "image");
        KIND_WORDS.put("a sticker", "image");
        KIND_WORDS.put("a video", "video");
        KIND_WORDS.put("an audio message", "audio");
        KIND_WORDS.put("an attachment", "file");
        KIND_WORDS.put("a location", "file");
        KIND_WORDS.put("a contact", "file");
        KIND_WORDS.put("a link", "link");

        KIND_SAID.put("image", "a picture");
        KIND_SAID.put("video", "a video");
        KIND_SAID.put("audio", "a voice message");
        KIND_SAID.put("file", "an attachment");
        KIND_SAID.put("link", "a link");

        // Each phrase here is a KIND_WORDS key that maps back to the same kind, so text from
        // reactionText() parses again. KIND_SAID's "a picture" would not.
        KIND_SENT.put("image", "an image");
        KIND_SENT.put("video", "a video");
        KIND_SENT.put("audio", "an audio message");
        KIND_SENT.put("file", "an attachment");
        KIND_SENT.put("link", "a link");
    }

    // The reacted-to target: a quoted text or an attachment noun; the looser
    // WHAT_G also takes "your message" or any remaining text.
    private static final String WHAT =
            "(?:" + OPEN + "([\\s\\S]+?)" + CLOSE + "|("
            + String.join("|", KIND_WORDS.keySet()) + "))";
    private static final String WHAT_G =
            "(?:" + OPEN + "([\\s\\S]+?)" + CLOSE + "|("
            + String.join("|", KIND_WORDS.keySet()) + ")|(your message)|([\\s\\S]+?))";
    /**
     * A recognized reaction, in any of its phrasings ("Liked “Bier”" /
     * "Reacted ❤️ to Bier"). {@code to} is the quoted or loose text,
     * {@code kind} the attachment kind or "own" for "your message".
     */
    static final class Reaction {
        final String emoji, to, kind;
        final boolean removed;
        Reaction(String emoji, String to, String kind, boolean removed) {
            this.emoji = emoji; this.to = to; this.kind = kind; this.removed = removed;
        }
        /** The {@code what} half, already formatted for display/compare. */
        String what() {
            if (to != null) return "\u201c" + to + "\u201d";
            if ("own".equals(kind)) return "your message";
            return KIND_SAID.containsKey(kind) ? KIND_SAID.get(kind) : "an attachment";
        }
    }

    /**
     * The patterns are tried in order and the first match wins. reaction() reads captures by
     * position: group 1 is the word or emoji, 2 the quoted text, 3 the kind noun. Only the two
     * WHAT_G patterns have group 4 ("your message") and group 5 (loose text). Adding a capture
     * group shifts these.
     */
    private static final Pattern[] REACTION = {
            // Past-tense: "Loved “Bier”" / "Loved an image".
            Pattern.compile("^(Loved|Liked|Disliked|Laughed at|Emphasized|Questioned) "
                    + WHAT + "\\.?$"),
            // "Reacted ❤️ to Bier", optionally after a short lead-in.
            Pattern.compile("^(?:[\\s\\S]{1,60}? )?[Rr]eacted (?:with )?(" + EMOJI + ") "
                    + "to " + WHAT_G + "\\.?$"),
            // Removal: "Removed ❤️ from “Bier”" / "Removed a heart from “Bier”".
            Pattern.compile("^Removed (a heart|a like|a dislike|a laugh"
                    + "|an exclamation|a question mark|" + EMOJI + ") "
                    + "from " + WHAT + "\\.?$"),
            // Bare form: "❤️ to Bier".
            Pattern.compile("^(" + EMOJI + ") to " + WHAT_G + "\\.?$"),
    };

    /**
     * The reaction a message's text describes, or null when it doesn't read
     * as one. {@code emoji} is always the emoji itself; word forms are
     * mapped to it.
     */
    static Reaction reaction(String body) {
        // A null body reads as "", which no pattern matches, so the result is null.
        String text = body == null ? "" : body.trim();
        for (int i = 0; i < REACTION.length; i++) {
            Matcher m = REACTION[i].matcher(text);
            if (!m.matches()) continue;
            String captured = m.group(1);
            // Word forms map to their emoji; any other capture passes raw.
            String emoji;
            if (i == 0) emoji = REACT_WORDS.get(captured);
            else if (i == 2 && REMOVE_WORDS.containsKey(captured)) emoji = REMOVE_WORDS.get(captured);
            else emoji = captured;
            // A raw capture only counts when it holds a symbol character.
            if (emoji == null || !(i == 0 || (i == 2 && REMOVE_WORDS.containsKey(captured)))
                    && !symbol(emoji)) continue;
            String what = m.group(2);
            String kind = m.group(3) != null ? KIND_WORDS.get(m.group(3)) : null;
            // Only these patterns have groups 4 and 5; calling group(4) on the others would throw
            // IndexOutOfBoundsException.
            if (i == 1 || i == 3) {
                if (m.group(4) != null) kind = "own";
                else if (m.group(5) != null) what = m.group(5).trim();
            }
            if (what != null || kind != null) return new Reaction(emoji, what, kind, i == 2);
        }
        return null;
    }

    /** Whether the text holds a Unicode "other symbol", or ‼ / ⁉. */
    private static boolean symbol(String s) {
        return s.codePoints().anyMatch(cp -> {
            int t = Character.getType(cp);
            // ‼ and ⁉ are punctuation rather than OTHER_SYMBOL, so they are listed by code point.
            // A trailing U+FE0F is a mark and never counts on its own.
            return t == Character.OTHER_SYMBOL || cp == 0x203C || cp == 0x2049;
        });
    }

    /**
     * The plain-text form of a reaction. {@code to} is the reacted-to text;
     * when it is blank the attachment kind ({@code "image"} / {@code "video"}
     * / ...) is named instead.
     */
    static String reactionText(String emoji, String to, String kind, boolean removed) {
        // The six emoji are distinct values, so at most one entry matches.
        String word = null;
        for (Map.Entry<String, String> e : REACT_WORDS.entrySet()) {
            if (e.getValue().equals(emoji)) word = e.getKey();
        }
        // For example, ("❤️", " Bier ", null, false) gives "Loved “Bier”" and ("👍", "", "image",
        // true) gives "Removed a like from an image". An unknown or null kind gives "an
        // attachment".
        String what = to != null && !to.trim().isEmpty() ? "\u201c" + to.trim() + "\u201d"
                : KIND_SENT.containsKey(kind) ? KIND_SENT.get(kind) : "an attachment";
        if (removed) {
            // Swapped to its word form when there is one, else the emoji itself.
            String removeWord = null;
            for (Map.Entry<String, String> e : REMOVE_WORDS.entrySet()) {
                if (e.getValue().equals(emoji)) removeWord = e.getKey();
            }
            return "Removed " + (removeWord != null ? removeWord : emoji) + " from " + what;
        }
        // Added: word form when it's one of the six, else the emoji literally.
        return word != null ? word + " " + what : "Reacted " + emoji + " to " + what;
    }

    // -----------------------------------------------------------------
    //  Replies - the "> quoted\nfreeform" shape.
    // -----------------------------------------------------------------
    private static final Pattern QUOTE_LINE = Pattern.compile("^>( |$)");
    /** A replied-to message: the quoted bit and the freeform reply after it. */
    static final class Quote {
        final String quoted, body;
        Quote(String quoted, String body) { this.quoted = quoted; this.body = body; }
    }

    /**
     * The quoted text and freeform reply in a "> quoted\nfreeform" message,
     * null when it isn't one or the reply is empty. The quoted lines are
     * joined by single spaces.
     */
    static Quote quote(String body) {
        // For example, "> Hi\n> there\nOk" gives quoted "Hi there" and body "Ok".
        String[] ln = (body == null ? "" : body).split("\n", -1);
        StringBuilder q = new StringBuilder();
        int i = 0;
        // A quote line is ">" alone or "> " followed by text; a line like ">x" ends the quote.
        while (i < ln.length && QUOTE_LINE.matcher(ln[i]).find()) {
            String t = ln[i].length() > 2 ? ln[i].substring(2).trim() : "";
            if (q.length() > 0 && !t.isEmpty()) q.append(' ');
            q.append(t);
            i++;
        }
        // A body with no quote lines, or with nothing after them, is not a reply.
        if (i == 0 || i >= ln.length) return null;
        StringBuilder b = new StringBuilder();
        for (int j = i; j < ln.length; j++) {
            if (j > i) b.append('\n');
            b.append(ln[j]);
        }
        String reply = b.toString().trim();
        return reply.isEmpty() ? null : new Quote(q.toString().trim(), reply);
    }

    /**
     * A reply as text: "> " and the quoted body (cut to 80 characters), then
     * the reply on the next line. An empty quoted body is shown as its
     * attachment kind ("Picture", "Voice message", ...).
     */
    static String quoteText(String body, String quotedMime, String quotedName) {
        String q = Crypto.normText(body);
        if (q.isEmpty()) {
            // KIND_SAID is keyed by kind ("image", "audio", ...), so a full MIME type such as
            // "image/png" falls through to "Attachment". "a voice message" becomes "Voice
            // message".
            q = KIND_SAID.containsKey(quotedMime)
                    ? KIND_SAID.get(quotedMime).replaceFirst("^an? ", "")
                    : "Attachment";
            q = Character.toUpperCase(q.charAt(0)) + q.substring(1);
        }
        // This keeps 79 characters plus the ellipsis, so the result is at most 80. For example,
        // 100 characters become 79 plus "…".
        if (q.length() > 80) q = q.substring(0, 79).trim() + "\u2026";
        return "> " + q + "\n" + (quotedName == null ? "" : quotedName.trim());
    }

    private static final Pattern CUT = Pattern.compile("(\\.\\.\\.|\u2026)$");
    private static final Pattern TRAILING = Pattern.compile("[.!?,;:\\s]+$");

    /** Normalized, quote-free, lower-cased text for comparison. */
    private static String even(String s) {
        return Crypto.normText(s).replace("\u201c", "").replace("\u201d", "").replace("\"", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Whether two messages' bodies are the same words: compared case- and
     * quote-folded; {@code a} may end in an ellipsis cutting off the rest of
     * {@code b} (at least 12 characters kept), and trailing punctuation is
     * ignored.
     */
    static boolean sameWords(String a, String b) {
        String x = even(a);
        String y = even(b);
        if (!x.isEmpty() && !y.isEmpty()) {
            if (x.equals(y)) return true;
            String cut = CUT.matcher(x).replaceFirst("").trim();
            // The 12-character floor stops a short cut prefix from matching many bodies. A cut
            // that differs from x proves x really ended in "..." or "…". For example, "see you at
            // the station..." matches "see you at the station at six".
            if (cut.length() >= 12 && !cut.equals(x) && y.startsWith(cut)) return true;
            String x2 = TRAILING.matcher(x).replaceFirst("");
            String y2 = TRAILING.matcher(y).replaceFirst("");
            // Bodies made only of punctuation strip to "" and are not treated as equal.
            if (!x2.isEmpty() && x2.equals(y2)) return true;
        }
        return false;
    }

    /** The attachment kind for a media item's MIME type, null without media. */
    static String kindOf(Model.Media m) {
        if (m == null) return null;
        // A null MIME type yields "file".
        String t = m.mime == null ? "" : m.mime.toLowerCase(Locale.US);
        if (t.startsWith("image/")) return "image";
        if (t.startsWith("video/")) return "video";
        if (t.startsWith("audio/")) return "audio";
        return "file";
    }
    /**
     * A short display form of a body: a reaction as "emoji to what", a reply
     * as its freeform part, anything else as is.
     */
    static String snippet(String body) {
        Reaction r = reaction(body);
        // Reactions are shown with the display wording of what(), so "Loved an image" becomes "❤️
        // to a picture".
        if (r != null) return (r.removed ? "Removed " + r.emoji + " from " : r.emoji + " to ")
                + r.what();
        Quote q = quote(body);
        if (q != null) return q.body;
        return body == null ? "" : body;
    }
    static boolean isEmoji(String s) {
        return s != null && !s.isEmpty() && s.matches(EMOJI);
    }
}
