// Stand-in for Minecraft's ShortTag: only the members this project calls.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short v) {
        super(TAG_SHORT, v);
    }

    public static ShortTag valueOf(short v) {
        return new ShortTag(v);
    }
}
