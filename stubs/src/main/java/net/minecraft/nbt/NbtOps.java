// Stand-in for Minecraft's NbtOps: only the members this project calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number n) {
        // Keeps the boxed type, so an Integer becomes an int tag; Minecraft's NbtOps turns every
        // number into a double tag.
        return NumericTag.of(n instanceof Byte ? Tag.TAG_BYTE : n instanceof Short ? Tag.TAG_SHORT : n instanceof Integer ? Tag.TAG_INT
                : n instanceof Long ? Tag.TAG_LONG : n instanceof Float ? Tag.TAG_FLOAT : Tag.TAG_DOUBLE, n);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag emptyMap() { return new CompoundTag(); }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, String key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "Can only merge into a compound tag, not " + map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key, value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        Tag t = input instanceof CompoundTag c ? c.get(key) : null;
        return t != null ? DataResult.success(t) : DataResult.error(() -> "No key " + key + " in " + input);
    }
}
