// Stand-in for Minecraft's InputConstants: only the members this project calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;

/**
 * Builds a new Key on each getOrCreate call, unlike Minecraft, which caches one Key per code;
 * keyboard keys other than letters and digits are named by number, such as key.keyboard.340, where
 * Minecraft uses names like key.keyboard.left.shift.
 */
public class InputConstants {
    public static final int KEY_N = 78;
    public static final int KEY_LSHIFT = 340;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = new HashSet<>();

    /** Reads no input device: a keyboard key counts as held while a key mapping set it down, as a key event does. */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public static void hold(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    public static Key getKey(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** Letters and digits are named by their character, mouse buttons 0-2 as left/right/middle, others by number. */
        public Key getOrCreate(int value) {
            if (value == -1) return new Key("key.keyboard.unknown", this, value);
            String name = this == KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9')
                    ? String.valueOf((char) Character.toLowerCase(value))
                    : this == MOUSE ? (value < 3 ? new String[] {"left", "right", "middle"}[value] : String.valueOf(value + 1))
                    : String.valueOf(value);
            return new Key(prefix + "." + name, this, value);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
