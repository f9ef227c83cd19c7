// Stand-in for Minecraft's EndTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    @Override public byte getId() { return TAG_END; }
    @Override public Tag copy() { return this; }
    @Override public int sizeInBytes() { return 8; }
    @Override public void write(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
