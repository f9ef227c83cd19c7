// Stand-in for Minecraft's ListTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    @Override public byte getId() { return TAG_LIST; }
    @Override
    public int sizeInBytes() {
        int size = 37 + 4 * list.size();
        for (Tag t : list) size += t.sizeInBytes();
        return size;
    }

    public int getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    private Tag check(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("A list can not hold an end tag");
        if (type == TAG_END || list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("A list of type " + type + " can not take a tag of type " + tag.getId());
        return tag;
    }

    @Override public Tag set(int i, Tag tag) { return list.set(i, check(tag)); }
    @Override public void add(int i, Tag tag) { list.add(i, check(tag)); }
    /**
     * Leaves the element type unchanged, so an emptied list still reports it; Minecraft resets it
     * to TAG_END when the last element goes.
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    private <T extends Tag> T at(int i, Class<T> cls, T fallback) {
        return i >= 0 && i < list.size() && cls.isInstance(list.get(i)) ? cls.cast(list.get(i)) : fallback;
    }

    public CompoundTag getCompound(int i) { return at(i, CompoundTag.class, new CompoundTag()); }
    public ListTag getList(int i) { return at(i, ListTag.class, new ListTag()); }
    public String getString(int i) { Tag t = i >= 0 && i < list.size() ? list.get(i) : null; return t == null ? "" : t.getAsString(); }
    /**
     * Takes any numeric tag; Minecraft's getInt, getFloat and getDouble give 0 unless the element
     * has exactly that type.
     */
    public int getInt(int i) { NumericTag t = at(i, NumericTag.class, null); return t == null ? 0 : t.getAsInt(); }
    public float getFloat(int i) { NumericTag t = at(i, NumericTag.class, null); return t == null ? 0 : t.getAsFloat(); }
    public double getDouble(int i) { NumericTag t = at(i, NumericTag.class, null); return t == null ? 0 : t.getAsDouble(); }
    public long getLong(int i) { NumericTag t = at(i, NumericTag.class, null); return t == null ? 0 : t.getAsLong(); }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String toString() { return list.toString(); }
}
