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
        if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    void push() {
        if (++depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
    }

    void pop() {
        depth--;
    }
}
