/*
 * Describes an attribute modifier whose amount depends on skill level, and writes it to and reads
 * it from a network buffer. The values are kept as a per-level list with a display unit. The
 * compact constructor keeps an immutable copy, so later edits to the caller's list are not seen,
 * and it turns a null list into an empty one. readFromBuffer reads the four fields in the order
 * writeToBuffer writes them, so both must change together.
 */
package com.dalbenia.edenpower.api.records;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record Modifier(
        String attribute,
        AttributeModifier.Operation operation,
        List<Float> values,
        String unit
) {
    // 增加拷贝构造，防止外部列表被修改
    public Modifier {
        values = values != null ? List.copyOf(values) : List.of();
    }

    /**
     * Levels are 1-based, so level 1 reads index 0. Levels past the end reuse the last entry, and
     * level 0 or below, or an empty list, gives 0. For example, with values [1, 2, 3], level 2
     * gives 2 and level 7 gives 3.
     */
    public float getValue(int lvl) {
        if (lvl <= 0) return 0f;
        if (values.isEmpty()) return 0f;

        int index = lvl - 1;
        if (index < 0) index = 0; // 防御

        if (index >= values.size()) {
            return values.getLast(); // 溢出使用最后一级
        }
        return values.get(index);
    }

    public void writeToBuffer(FriendlyByteBuf buffer) {
        buffer.writeUtf(attribute);
        buffer.writeEnum(operation);
        buffer.writeCollection(values, FriendlyByteBuf::writeFloat);
        buffer.writeUtf(unit);
    }

    public static Modifier readFromBuffer(FriendlyByteBuf buffer) {
        String attr = buffer.readUtf();
        AttributeModifier.Operation op = buffer.readEnum(AttributeModifier.Operation.class);
        ArrayList<Float> vals = buffer.readCollection(ArrayList::new, FriendlyByteBuf::readFloat);
        String unit = buffer.readUtf();
        return new Modifier(attr, op, vals, unit);
    }
}
