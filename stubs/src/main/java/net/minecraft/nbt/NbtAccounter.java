// Stand-in for Minecraft's NbtAccounter: only the members this project calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long used;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        used += bytes;
        // Throws a plain RuntimeException, here and in push; Minecraft throws
        // NbtAccounterException.
        if (used > quota) throw new RuntimeException("The tag needs " + used + " bytes, over the quota of " + quota);
    }

    void push() {
        if (++depth > 512) throw new RuntimeException("The tag is nested more than 512 deep");
    }

    void pop() {
        depth--;
    }
}
