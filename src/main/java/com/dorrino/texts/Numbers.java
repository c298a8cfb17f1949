/*
 * Phone-number string helpers that use plain JDK regex only. canonical() checks and normalizes a
 * raw string, pretty() formats ten-digit North American numbers for display, key() reduces any
 * form to a matching key, and isNumber() is a looser test for whether a sender is a number at all.
 */
package com.dorrino.texts;

/** Pure phone-number normalization - no Android dependencies, JVM-testable. */
final class Numbers {
    /**
     * Static helpers only; never instantiated.
     */
    private Numbers() {}

    /**
     * Normalize a raw phone string to its digits, prefixed with + when the input had a leading +
     * or a 00 international prefix. Returns null if it clearly isn't a phone number: 3-20 digits,
     * only allowed separators (spaces, (), -, . and +).
     */
    static String canonical(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        // Only a + at the very start counts; a + elsewhere is allowed as a separator but ignored.
        boolean plus = s.startsWith("+");

        String digits = s.replaceAll("[^0-9]", "");

        // If there's anything other than digits and allowed separators, it's not a number.
        String strippedSeparators = s.replaceAll("[0-9 .()\\-+]", "");
        // Any letter or other symbol rejects the whole string, e.g. "555-CALL".
        if (!strippedSeparators.isEmpty()) return null;

        // Normalize 00 prefix → +
        if (!plus && digits.startsWith("00") && digits.length() > 10) {
            digits = digits.substring(2);
            plus = true;
        }

        // Must be 3-20 digits
        if (digits.length() < 3 || digits.length() > 20) return null;

        return (plus ? "+" : "") + digits;
    }

    /**
     * Format a 10-digit (or 11-digit with leading 1) North American number as "(XXX) XXX-XXXX".
     * Other lengths, and numbers with a + and another country code, are returned unchanged.
     */
    static String pretty(String e164) {
        if (e164 == null) return "";
        // "+1 555 123 4567" yields eleven digits starting with 1, is trimmed to ten and formatted
        // as "(555) 123-4567".
        String d = e164.replaceAll("[^0-9]", "");
        // Strip the leading 1 from an 11-digit NANP number
        if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
        else if (e164.startsWith("+")) return e164;
        if (d.length() == 10) {
            return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
        }
        return e164;
    }

    /**
     * Strip to digits and take the last 10 for NANP match key, so differently formatted
     * versions of the same number collapse to the same key.
     */
    static String key(String raw) {
        if (raw == null) return "";
        String d = raw.replaceAll("[^0-9]", "");
        // "+1 (555) 123-4567" and "555.123.4567" both become "5551234567"; shorter inputs keep all
        // their digits.
        return d.length() >= 10 ? d.substring(d.length() - 10) : d;
    }

    /** True if a sender string looks like a phone number (tolerant of formatting). */
    static boolean isNumber(String s) {
        if (s == null) return false;
        // The whole string must consist of allowed characters; "1-2" passes this but fails the
        // digit count below.
        if (!s.matches("[+()0-9 .\\-]{3,}")) return false;
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() >= 3;
    }
}
