/*
 * Builds and checks string keys that name one slot: "box:" plus a keepsake box key, "curio:" plus
 * a curio slot key, or "inv:" plus an inventory index from 0 to 40. of chooses exactly one source,
 * and valid accepts only keys in the form that of produces.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.server.attachments.CurioSlotKey;

public final class JourneySlotKeys {
    private JourneySlotKeys() {}

    public static String of(int slot, String curio, String box) {
        // Either argument null, or both curio and box non-empty, gives null. A box key takes
        // precedence over the slot number, and so does a curio key. For example, of(5, "", "")
        // gives "inv:5", and of(50, "", "") gives null.
        if (curio == null || box == null
                || !curio.isEmpty() && !box.isEmpty()) {
            return null;
        }
        if (!box.isEmpty()) {
            return KeepsakeBoxSlotKey.isValid(box) ? "box:" + box : null;
        }
        if (!curio.isEmpty()) {
            return CurioSlotKey.parse(curio) != null ? "curio:" + curio : null;
        }
        return slot >= 0 && slot <= 40 ? "inv:" + slot : null;
    }

    public static boolean valid(String key) {
        if (key == null) return false;
        if (key.startsWith("box:")) {
            return KeepsakeBoxSlotKey.isValid(key.substring(4));
        }
        if (key.startsWith("curio:")) {
            return CurioSlotKey.parse(key.substring(6)) != null;
        }
        if (!key.startsWith("inv:")) return false;
        try {
            // Rebuilding the key through of rejects forms that parse but differ, such as "inv:05"
            // or "inv:+5", which both become "inv:5".
            return key.equals(of(Integer.parseInt(key.substring(4)), "", ""));
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
