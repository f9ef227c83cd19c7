/*
 * Represents a Curios slot as text in the form identifier/index/kind, where kind is cosmetic or
 * equipped. parse returns null for anything malformed and accepts only strings that encode back to
 * exactly themselves, so every accepted string has a single spelling. ORDER sorts valid keys by
 * identifier, then index, then equipped before cosmetic, and places unparsable strings after all
 * valid ones.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.Comparator;

public record CurioSlotKey(String identifier, int index, boolean cosmetic) {
    public String encode() {
        return identifier + "/" + index + "/" + (cosmetic ? "cosmetic" : "equipped");
    }

    public static CurioSlotKey parse(String value) {
        if (value == null || value.length() > 256) {
            return null;
        }
        int first = value.indexOf('/');
        // A slash at position 0 would mean an empty identifier, so it is rejected together with a
        // missing slash.
        if (first <= 0) {
            return null;
        }
        int second = value.indexOf('/', first + 1);
        // A found second slash always lies after the first, so this check only catches a missing
        // second slash.
        if (second <= 0) {
            return null;
        }
        if (value.indexOf('/', second + 1) >= 0) {
            return null;
        }
        String identifier = value.substring(0, first);
        if (!isValidIdentifier(identifier)) {
            return null;
        }
        String kind = value.substring(second + 1);
        boolean cosmetic = "cosmetic".equals(kind);
        if (!cosmetic && !"equipped".equals(kind)) {
            return null;
        }
        int index;
        try {
            index = Integer.parseInt(value.substring(first + 1, second));
        } catch (NumberFormatException ignored) {
            return null;
        }
        // The upper bound is 32767 * 2 + 1 = 65535.
        if (index < 0 || index > Short.MAX_VALUE * 2 + 1) {
            return null;
        }
        CurioSlotKey key = new CurioSlotKey(identifier, index, cosmetic);
        // The round trip rejects text that parseInt accepts but encode never produces. For
        // example, "ring/01/equipped" and "ring/+1/equipped" both encode as "ring/1/equipped", so
        // they are refused.
        return key.encode().equals(value) ? key : null;
    }

    private static boolean isValidIdentifier(String identifier) {
        if (identifier.isEmpty()) {
            return false;
        }
        for (int i = 0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == ':' || c == '-';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each comparison parses both strings. Two invalid strings fall back to plain string order,
     * and Boolean.compare puts equipped (false) before cosmetic (true).
     */
    public static int compare(String first, String second) {
        CurioSlotKey left = parse(first);
        CurioSlotKey right = parse(second);
        if (left == null || right == null) {
            if (left == null && right == null) {
                return first.compareTo(second);
            }
            return left == null ? 1 : -1;
        }
        int byIdentifier = left.identifier.compareTo(right.identifier);
        if (byIdentifier != 0) {
            return byIdentifier;
        }
        int byIndex = Integer.compare(left.index, right.index);
        if (byIndex != 0) {
            return byIndex;
        }
        return Boolean.compare(left.cosmetic, right.cosmetic);
    }

    public static final Comparator<String> ORDER = CurioSlotKey::compare;
}
