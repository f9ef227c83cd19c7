// Stand-in for Minecraft's ByteTag: only the members this project calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte v) {
        super(TAG_BYTE, v);
    }

    public static ByteTag valueOf(byte v) {
        return new ByteTag(v);
    }
}
