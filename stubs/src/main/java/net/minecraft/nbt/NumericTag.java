// Stand-in for Minecraft's NumericTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public abstract class NumericTag implements Tag {
    final Number value;
    private final byte id;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Makes a new tag on each call; Minecraft's valueOf methods return cached instances for small
     * values, so == comparisons can differ.
     */
    public static NumericTag of(byte id, Number n) {
        return switch (id) {
            case TAG_BYTE -> ByteTag.valueOf(n.byteValue());
            case TAG_SHORT -> ShortTag.valueOf(n.shortValue());
            case TAG_INT -> IntTag.valueOf(n.intValue());
            case TAG_LONG -> LongTag.valueOf(n.longValue());
            case TAG_FLOAT -> FloatTag.valueOf(n.floatValue());
            default -> DoubleTag.valueOf(n.doubleValue());
        };
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public int sizeInBytes() { return id == TAG_LONG || id == TAG_DOUBLE ? 16 : id == TAG_BYTE ? 9 : id == TAG_SHORT ? 10 : 12; }
    public Number getAsNumber() { return value; }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public byte getAsByte() { return value.byteValue(); }
    public short getAsShort() { return value.shortValue(); }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return Objects.hash(id, value); }
    /**
     * Prints no type suffix, so 1 for a byte; Minecraft's SNBT gives 1b.
     */
    @Override public String toString() { return value.toString(); }
}
