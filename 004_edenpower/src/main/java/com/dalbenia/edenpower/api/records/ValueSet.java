/*
 * Holds a per-level value list with a unit, read by 1-based level and sent over a buffer as the
 * list followed by the unit. The constructor keeps an immutable copy and turns a null list into an
 * empty one.
 */
package com.dalbenia.edenpower.api.records;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record ValueSet(List<Float> values, String unit) {
    public ValueSet {
        values = values != null ? List.copyOf(values) : List.of();
    }

    /**
     * Level 1 reads index 0 and higher levels clamp to the last value. For example, [5, 10] at
     * level 4 gives 10; level 0 or an empty list gives 0.
     */
    public float getValue(int lvl) {
        if (lvl <= 0) return 0f;
        if (values.isEmpty()) return 0f;

        int index = Math.max(0, lvl - 1);
        if (index >= values.size()) return values.getLast(); // 越界取最后一级
        return values.get(index);
    }

    public void writeToBuffer(FriendlyByteBuf buf) {
        buf.writeCollection(values, FriendlyByteBuf::writeFloat);
        buf.writeUtf(unit);
    }

    public static ValueSet readFromBuffer(FriendlyByteBuf buf) {
        ArrayList<Float> vals = buf.readCollection(ArrayList::new, FriendlyByteBuf::readFloat);
        String u = buf.readUtf();
        return new ValueSet(vals, u);
    }
}
