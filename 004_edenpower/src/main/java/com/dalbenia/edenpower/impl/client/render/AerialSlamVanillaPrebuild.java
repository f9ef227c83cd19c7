/*
 * Compiles terrain sections ahead of need on one background daemon thread and hands the compiled
 * buffers back for rendering, falling back to the normal synchronous path whenever a batch is
 * refused or fails. prepare gathers inputs on the calling thread: it checks the environment, asks
 * the shared SLOT to begin a batch, and rejects the whole batch if any dependency section holds
 * unsupported content. It then captures a region and vertex sorting per key and submits them. The
 * worker compiles each input and reports it to the batch with complete. take later retrieves
 * finished outputs through the same SLOT, resolving sections again with section. The static failed
 * flag, once set, makes later prepare calls only invalidate.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexSorting;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;
import com.dalbenia.edenpower.mixin.AerialSlamLevelRendererAccessor;
import com.dalbenia.edenpower.mixin.AerialSlamViewAreaAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

/**
 * 原版地形预建：在后台线程预先编译区段缓冲，失败时改用原同步路径。
 */
public final class AerialSlamVanillaPrebuild {
    /**
     * One compile job: the packed section key, the region captured on the calling thread, and the
     * vertex sorting computed from the camera at capture time.
     */
    private record Input(long key, RenderChunkRegion region, VertexSorting sorting) {}

    /**
     * A single daemon thread runs jobs one at a time in submission order and does not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(action -> {
        Thread thread = new Thread(action, "EdenPower-terrain-prebuild");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared batch state for this class, constructed with Output::close as its callback and keyed
     * by the live RenderSection.
     */
    private static final AerialSlamTerrainSlot<SectionRenderDispatcher.RenderSection,
            AerialSlamVanillaHandoff.Output> SLOT = new AerialSlamTerrainSlot<>(AerialSlamVanillaHandoff.Output::close);
    /**
     * Set by the preparation path or by the worker on a RuntimeException; volatile because the
     * worker writes it while the render thread reads it. Nothing in this class clears it.
     */
    private static volatile boolean failed;

    private AerialSlamVanillaPrebuild() {}

    public static void invalidate() {
        SLOT.invalidate();
    }

    /**
     * Invalidation is passed straight to the slot at whatever granularity the caller knows:
     * everything, one section by section coordinates, or one chunk column.
     */
    public static void invalidateSection(int x, int y, int z) {
        SLOT.invalidateSection(x, y, z);
    }

    public static void invalidateChunk(int x, int z) {
        SLOT.invalidateChunk(x, z);
    }

    /**
     * 只接受原点与键一致的 RenderSection，否则返回 null。
     */
    static SectionRenderDispatcher.RenderSection section(long key) {
        // Looks up the live RenderSection through the accessor mixins; the final origin check
        // returns null when the view area hands back a section for a different position, so a
        // result is never attached to the wrong key.
        ViewArea view = ((AerialSlamLevelRendererAccessor) Minecraft.getInstance().levelRenderer)
                .edenpower$getViewArea();
        if (view == null) {
            return null;
        }
        BlockPos origin = SectionPos.of(key).origin();
        SectionRenderDispatcher.RenderSection result = ((AerialSlamViewAreaAccessor) view)
                .edenpower$getRenderSectionAt(origin);
        return result != null && result.getOrigin().equals(origin) ? result : null;
    }

    /**
     * Snapshots everything a prepared result depends on: level, dispatcher, main camera position,
     * dispatcher camera position (null without a dispatcher), ambient occlusion and biome blend
     * radius; the same builder feeds both begin and take.
     */
    private static AerialSlamTerrainSlot.Context environment(Minecraft mc) {
        SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
        return new AerialSlamTerrainSlot.Context(mc.level, dispatcher, mc.gameRenderer.getMainCamera().getPosition(),
                dispatcher == null ? null : dispatcher.getCameraPosition(), Minecraft.useAmbientOcclusion(),
                (Integer) mc.options.biomeBlendRadius().get());
    }

    public static void prepare(AerialSlamTerrainSnapshot visible, AerialSlamTerrainSnapshot future,
                               Set<Long> keys) {
        // Any RuntimeException during preparation sets failed and drops slot state, and the caller
        // never sees the exception.
        try {
            prepareChecked(visible, future, keys);
        } catch (RuntimeException exception) {
            failed = true;
            invalidate();
            Edenpower.LOGGER.warn("[AerialSlam] 原版地形预备输入失败，改用原同步路径", exception);
        }
    }

    private static void prepareChecked(AerialSlamTerrainSnapshot visible,
                                       AerialSlamTerrainSnapshot future, Set<Long> keys) {
        Minecraft mc = Minecraft.getInstance();
        SectionRenderDispatcher current = mc.levelRenderer.getSectionRenderDispatcher();
        // Without a level or dispatcher, or after a failure, pending slot work is discarded
        // instead of being kept for a later call.
        if (failed || mc.level == null || current == null) {
            invalidate();
            return;
        }
        AerialSlamTerrainSlot.Context context = environment(mc);
        // A false from begin or a debug level ends the call without invalidating, leaving the
        // slot's state as it is.
        if (!SLOT.begin(visible, future, keys, context) || mc.level.isDebug()) {
            return;
        }
        Vec3 camera = context.camera();
        // 按方块状态身份缓存判定：只接受无流体、原版命名空间、可复用且为空气或静态模型的状态。
        Map<BlockState, Boolean> checked = new IdentityHashMap<>();
        // Every dependency must be loaded, have no block entities in its chunk, no model data, and
        // only accepted block states; any violation returns before submit, so a partial batch is
        // never submitted.
        for (long dependency : SLOT.dependencies()) {
            SectionPos pos = SectionPos.of(dependency);
            if (!mc.level.hasChunk(pos.x(), pos.z())) {
                return;
            }
            LevelChunk chunk = mc.level.getChunk(pos.x(), pos.z());
            if (!chunk.getBlockEntities().isEmpty() || !mc.level.getModelDataManager().getAt(pos).isEmpty()) {
                return;
            }
            // Section indices outside the chunk's array are skipped rather than rejected, so
            // dependencies above or below the build height pass.
            int index = mc.level.getSectionIndexFromSectionY(pos.y());
            if (index >= 0 && index < chunk.getSections().length
                    && chunk.getSection(index).maybeHas(state -> !checked.computeIfAbsent(state, s -> {
                if (!s.getFluidState().isEmpty()
                        || !BuiltInRegistries.BLOCK.getKey(s.getBlock()).getNamespace()
                        .equals("minecraft")
                        || !AerialSlamNeighborChecks.reusable(s)) {
                    return false;
                }
                return s.isAir() || AerialSlamPreparedModels.staticModel(
                        mc.getBlockRenderer().getBlockModel(s));
            }))) {
                return;
            }
        }
        RenderRegionCache cache = new RenderRegionCache();
        // Insertion-ordered so the map handed to submit follows the iteration order of keys.
        Map<Long, SectionRenderDispatcher.RenderSection> captured = new LinkedHashMap<>();
        List<Input> inputs = new ArrayList<>();
        for (long key : keys) {
            SectionRenderDispatcher.RenderSection render = section(key);
            // Each key must resolve to a section that has all neighbours and has been compiled at
            // least once; otherwise nothing is submitted.
            if (render == null || !render.hasAllNeighbors()
                    || render.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
                return;
            }
            SectionPos pos = SectionPos.of(key);
            // Sections that have extra renderers registered through NeoForge are left to the
            // normal path.
            if (!ClientHooks.gatherAdditionalRenderers(pos.origin(), mc.level).isEmpty()) {
                return;
            }
            // Region capture runs inside the future snapshot's build scope; a null region aborts
            // the whole batch.
            RenderChunkRegion region = AerialSlamTerrainBuildScope.build(future,
                    () -> cache.createRegion(mc.level, pos, false));
            if (region == null) {
                return;
            }
            // Sorting is relative to the section's minimum corner, e.g. camera x 100.5 with
            // minBlockX 96 gives 4.5 on x.
            VertexSorting sorting = VertexSorting.byDistance(
                    (float) (camera.x - pos.minBlockX()), (float) (camera.y - pos.minBlockY()),
                    (float) (camera.z - pos.minBlockZ()));
            inputs.add(new Input(key, region, sorting));
            captured.put(key, render);
        }
        SectionCompiler compiler = new SectionCompiler(mc.getBlockRenderer(),
                mc.getBlockEntityRenderDispatcher());
        // A null batch from submit ends the call, and the captured inputs are dropped without
        // compiling.
        AerialSlamTerrainBatch<AerialSlamVanillaHandoff.Output> next = SLOT.submit(captured);
        if (next == null) {
            return;
        }
        // 在后台线程逐个编译已捕获的区段。
        WORKER.execute(() -> {
            for (Input input : inputs) {
                AerialSlamVanillaHandoff.Output output = null;
                SectionBufferBuilderPack buffers = null;
                long bytes = 0L;
                try {
                    if (!next.cancelled()) {
                        buffers = new SectionBufferBuilderPack();
                        SectionCompiler.Results results = compiler.compile(SectionPos.of(input.key),
                                input.region, input.sorting, buffers, List.of());
                        output = new AerialSlamVanillaHandoff.Output(results, buffers);
                        // Ownership of the buffers moves to output here, so the finally block must
                        // not close them again.
                        buffers = null;
                        bytes = output.bytes();
                    }
                } catch (RuntimeException exception) {
                    // A failure marks failed for later prepare calls, but the loop still goes on
                    // to the remaining inputs, each checked against cancelled.
                    failed = true;
                    Edenpower.LOGGER.warn("[AerialSlam] 原版地形预建失败，改用原同步路径", exception);
                    if (output != null) {
                        output.close();
                        output = null;
                    }
                } finally {
                    // 编译抛错时释放尚未转交给输出的缓冲。
                    if (buffers != null) {
                        buffers.close();
                    }
                    next.complete(input.key, output, bytes);
                }
            }
        });
    }

    /**
     * Returns finished outputs for the requested keys, checked against a fresh environment
     * snapshot; each section is resolved again and must still have all neighbours.
     */
    public static Map<Long, AerialSlamVanillaHandoff.Output> take(AerialSlamTerrainSnapshot visible,
                                                                  Set<Long> keys) {
        return SLOT.take(visible, keys, environment(Minecraft.getInstance()), AerialSlamVanillaPrebuild::section,
                SectionRenderDispatcher.RenderSection::hasAllNeighbors);
    }
}
