// Stand-in for Minecraft's SectionPos: only the members this project calls.
package net.minecraft.core;

/** A 16x16x16 section, packed like a BlockPos of section coordinates. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return of(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public static SectionPos of(long packed) { return of(x(packed), y(packed), z(packed)); }
    /**
     * Section coordinates are packed with BlockPos's layout here. Minecraft packs sections in a
     * layout of their own, so these longs do not match real packed sections and only round-trip
     * through this class and BlockPos.
     */
    public static long asLong(int x, int y, int z) { return BlockPos.asLong(x, y, z); }
    public static int x(long packed) { return BlockPos.getX(packed); }
    public static int y(long packed) { return BlockPos.getY(packed); }
    public static int z(long packed) { return BlockPos.getZ(packed); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }
    public BlockPos origin() { return new BlockPos(getX() << 4, getY() << 4, getZ() << 4); }
}
