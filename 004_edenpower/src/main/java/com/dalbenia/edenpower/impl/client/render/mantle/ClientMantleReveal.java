/*
 * Runs one client-side mantle reveal scan at a time and keeps its state in static fields shared by
 * every method. start checks the server payload's dimension and center, then replaces any earlier
 * scan. tick advances the scan on each unpaused tick, feeding it block states through read. It
 * drops the scan when the level changes, the player dies, or the scan expires. positions and
 * visible answer render queries only while the level that started the scan is still current.
 */
package com.dalbenia.edenpower.impl.client.render.mantle;

import com.dalbenia.edenpower.impl.benefits.mantle.MantleRevealScan;
import com.dalbenia.edenpower.network.mantle.SMantleRevealStartPayload;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.Tags;

public final class ClientMantleReveal {
    private static ClientLevel level;
    private static MantleRevealScan scan;
    private static long ticks;
    /**
     * Reused by every read call, so each call overwrites it instead of allocating a new position.
     */
    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();

    public static void start(SMantleRevealStartPayload payload) {
        var mc = Minecraft.getInstance();
        // A payload for another dimension is ignored and leaves any running scan in place.
        if (mc.level == null || mc.player == null || !mc.player.isAlive()
                || !mc.level.dimension().location().toString().equals(payload.dimension())) {
            return;
        }
        var center = BlockPos.of(payload.center());
        if (mc.level.isOutsideBuildHeight(center) || !mc.level.getWorldBorder().isWithinBounds(center)) {
            return;
        }
        // Replaces any earlier scan, and resetting ticks makes expiry count from this start.
        level = mc.level;
        scan = new MantleRevealScan(center.getX(), center.getY(), center.getZ());
        ticks = 0;
    }

    public static void clear() {
        level = null;
        scan = null;
        ticks = 0;
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        if (scan == null) {
            return;
        }
        // Compares by reference: switching worlds or dimensions gives a new ClientLevel, which
        // ends the scan.
        if (mc.level != level || mc.player == null || !mc.player.isAlive()) {
            clear();
            return;
        }
        // Returns before ticks++, so time spent paused does not use up the scan's lifetime.
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        if (scan.expired(ticks)) {
            clear();
            return;
        }
        // Readiness is sampled before the tick so the completion message appears once, on the
        // transition only.
        var wasReady = scan.ready();
        scan.tick(ticks, ClientMantleReveal::read);
        if (!wasReady && scan.ready()) {
            mc.player.displayClientMessage(Component.literal("地幔卷轴揭示完成：" + scan.positions().size() + "个目标"), true);
        }
    }

    private static MantleRevealScan.State read(int x, int y, int z) {
        PROBE.set(x, y, z);
        if (level.isOutsideBuildHeight(PROBE) || !level.getWorldBorder().isWithinBounds(PROBE)) {
            return MantleRevealScan.State.OTHER;
        }
        // With load set to false, a chunk that is not present comes back null and is reported as
        // UNLOADED rather than OTHER. The shift uses floor division, so x = -1 gives chunk -1.
        var chunk = level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return MantleRevealScan.State.UNLOADED;
        }
        return chunk.getBlockState(PROBE).is(Tags.Blocks.ORES)
                ? MantleRevealScan.State.ORE : MantleRevealScan.State.OTHER;
    }

    public static Set<Long> positions() {
        // Returns an empty set as soon as the level changes, even before the next tick clears the
        // scan.
        return scan != null && Minecraft.getInstance().level == level ? scan.positions() : Set.of();
    }

    public static boolean visible(long packed) {
        // Re-reads the live block each time, so a revealed ore that has since been mined stops
        // being visible.
        return level != null && Minecraft.getInstance().level == level
                && read(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed))
                == MantleRevealScan.State.ORE;
    }

    private ClientMantleReveal() {
    }
}
