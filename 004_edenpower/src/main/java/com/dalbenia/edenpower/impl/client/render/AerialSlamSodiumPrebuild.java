/*
 * Runs Sodium meshing for a few sections on builder threads against a future terrain snapshot and
 * gathers the outputs in an AerialSlamTerrainBatch. take hands those outputs over only while the
 * snapshot states, section set, camera and upload material still match the ones used when
 * scheduling. prepare is called again and again: it leaves a matching batch running, waits while a
 * cancelled batch still has workers, and does not retry a request identical to the last attempt.
 * invalidate clears both the batch and the remembered attempt, so the next prepare starts over.
 * Workers touch only the batch, which locks itself, and the volatile failed flag.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.client.particle.FrostMistIrisCompat;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.LongFunction;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.MeshTaskSizeEstimator;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AerialSlamSodiumPrebuild {
    /**
     * A marker job that reports itself as started and blocking, has zero estimates and is never
     * cancelled; its execute throws, so it may be queued but never run.
     */
    private static final ChunkJob HANDOFF = new ChunkJob() {
        @Override
        public void execute(ChunkBuildContext context) {
            throw new IllegalStateException("完成标记不应再次执行");
        }

        @Override
        public boolean isStarted() {
            return true;
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        @Override
        public long getEstimatedSize() {
            return 0;
        }

        @Override
        public long getEstimatedDuration() {
            return 0;
        }

        @Override
        public long getEstimatedUploadDuration() {
            return 0;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelled() {
        }
    };
    /**
     * abandon cancels this batch but keeps the reference, so prepare can see whether the cancelled
     * workers have all reported before it starts another batch.
     */
    private AerialSlamTerrainBatch<ChunkBuildOutput> batch;
    /**
     * These are the live sections captured at scheduling; take checks that they are still current
     * and binds the outputs to them.
     */
    private Map<Long, RenderSection> originals = Map.of();
    /**
     * base, target, camera and material describe the current batch's request, and abandon clears
     * them.
     */
    private AerialSlamTerrainSnapshot base;
    private AerialSlamTerrainSnapshot target;
    private Vector3d camera;
    private AerialSlamFrameUpload.Material material;
    /**
     * Worker threads set this flag when a build throws; nothing in this class clears it, so every
     * later prepare only invalidates.
     */
    private volatile boolean failed;
    /**
     * These fields hold the last request that prepare checked, kept even when nothing was
     * scheduled, so an identical request is skipped until invalidate clears them.
     */
    private AerialSlamTerrainSnapshot attemptedBase;
    private Map<Long, BlockState> attemptedTarget;
    private Set<Long> attemptedSections;
    private Vector3d attemptedCamera;
    private AerialSlamFrameUpload.Material attemptedMaterial;
    /**
     * This is the 3x3x3 neighbourhood of the attempted sections; a change to any of them, reported
     * through invalidateSection, drops both the batch and the attempt.
     */
    private Set<Long> dependencies = Set.of();

    /**
     * A switch between the Iris and vanilla materials fails every same() check and so drops the
     * batch.
     */
    private static AerialSlamFrameUpload.Material material() {
        return FrostMistIrisCompat.isShaderPackInUse()
                ? AerialSlamIrisTerrainCompat.uploadMaterial()
                : AerialSlamFrameUpload.VANILLA;
    }

    /** 终止当前批次并清空上次尝试的记录。 */
    public void invalidate() {
        abandon();
        attemptedBase = null;
        attemptedTarget = null;
        attemptedSections = null;
        attemptedCamera = null;
        attemptedMaterial = null;
        dependencies = Set.of();
    }

    /** 依赖区段变化时丢弃当前批次。 */
    public void invalidateSection(int x, int y, int z) {
        if (dependencies.contains(SectionPos.asLong(x, y, z))) {
            invalidate();
        }
    }

    private void abandon() {
        if (batch != null) {
            batch.cancel();
        }
        originals = Map.of();
        base = null;
        target = null;
        camera = null;
        material = null;
    }

    public void prepare(AerialSlamTerrainSnapshot visible, AerialSlamTerrainSnapshot future,
            Set<Long> sections, Vector3dc cameraPosition,
            Vector3dc currentCamera, ChunkBuilder builder,
            LongFunction<RenderSection> renderSection,
            BiFunction<RenderSection, Integer, ChunkBuilderMeshingTask> createTask,
            BiPredicate<ChunkBuilderMeshingTask, Long> eligibility) {
        // The camera given for the prepared frame must match the current camera bit for bit.
        if (failed || cameraPosition == null
                || !sameCamera(cameraPosition, currentCamera)) {
            invalidate();
            return;
        }
        // The running batch already covers this request: the same visible snapshot object, equal
        // target states, and the same sections, camera and material.
        if (batch != null && !batch.cancelled() && base == visible
                && target.states().equals(future.states())
                && originals.keySet().equals(sections) && sameCamera(camera, cameraPosition)
                && material.same(material())) {
            return;
        }
        abandon();
        if (batch != null && !batch.drained()) {
            // 旧批次仍有工作线程未完成，等待其排空。
            return;
        }
        batch = null;
        // This is the same request as the last attempt, which either failed a check below or had
        // its batch cancelled, so it is not retried.
        if (attemptedBase == visible && future.states().equals(attemptedTarget)
                && sections.equals(attemptedSections)
                && sameCamera(attemptedCamera, cameraPosition)
                && attemptedMaterial.same(material())) {
            return;
        }
        // The attempt is recorded before the checks below, so a request that fails them is not
        // checked again on every call.
        attemptedBase = visible;
        attemptedTarget = future.states();
        attemptedSections = Set.copyOf(sections);
        attemptedCamera = new Vector3d(cameraPosition);
        attemptedMaterial = material();
        dependencies = Set.of();
        // These are the bounds of the AerialSlamTerrainBatch constructor, which would otherwise
        // throw.
        if (sections.isEmpty() || sections.size() > AerialSlamTerrainBatch.MAX_SECTIONS) {
            return;
        }
        // Set before the per-section checks so that even a rejected attempt is reset, and retried,
        // when a neighbouring section changes.
        dependencies = AerialSlamTerrainDependencies.around(sections);

        Map<Long, RenderSection> captured = new LinkedHashMap<>();
        Map<Long, ChunkBuilderMeshingTask> tasks = new LinkedHashMap<>();
        // All or nothing: a single unbuilt, disposed or ineligible section ends the attempt with
        // nothing scheduled and no batch.
        for (long key : sections) {
            RenderSection section = renderSection.apply(key);
            if (section == null || section.isDisposed() || !section.isBuilt()) {
                return;
            }
            RenderSection isolated = new RenderSection(section.getRegion(), section.getChunkX(),
                    section.getChunkY(), section.getChunkZ());
            ChunkBuilderMeshingTask task = createTask.apply(isolated, 0);
            if (task == null || !eligibility.test(task, key)) {
                return;
            }
            captured.put(key, section);
            tasks.put(key, task);
        }

        AerialSlamTerrainBatch<ChunkBuildOutput> next = new AerialSlamTerrainBatch<>(
                sections, ChunkBuildOutput::destroy);
        // These fields are set before any task is scheduled, so every worker reports into a batch
        // that already matches this request.
        batch = next;
        base = visible;
        target = future;
        originals = captured;
        camera = new Vector3d(cameraPosition);
        material = material();

        for (Map.Entry<Long, ChunkBuilderMeshingTask> entry : tasks.entrySet()) {
            long key = entry.getKey();
            ChunkBuilderMeshingTask delegate = entry.getValue();
            RenderSection isolated = new RenderSection(captured.get(key).getRegion(),
                    captured.get(key).getChunkX(), captured.get(key).getChunkY(),
                    captured.get(key).getChunkZ());
            // The wrapper runs the delegate with future installed as the thread's snapshot and
            // reports to this batch in finally, even when cancelled or failing, so each key is
            // reported once. It returns null, so the output reaches the caller only through take.
            ChunkBuilderTask<ChunkBuildOutput> task = new ChunkBuilderTask<ChunkBuildOutput>(
                    isolated, 0, new Vector3d(camera)) {
                @Override
                public ChunkBuildOutput execute(ChunkBuildContext context,
                        CancellationToken cancellationToken) {
                    ChunkBuildOutput output = null;
                    try {
                        if (!next.cancelled()) {
                            output = AerialSlamTerrainBuildScope.build(
                                    future, () -> delegate.execute(context, cancellationToken));
                        }
                    } catch (RuntimeException exception) {
                        // Only RuntimeException is caught here, and the null output that follows
                        // cancels the whole batch.
                        failed = true;
                        Edenpower.LOGGER.warn("[AerialSlam] 地形预建失败，本次管理器改用原同步路径",
                                exception);
                    } finally {
                        next.complete(key, output, output == null ? 0 : output.getResultSize());
                    }
                    return null;
                }

                @Override
                public long estimateTaskSizeWith(MeshTaskSizeEstimator estimator) {
                    return delegate.estimateTaskSizeWith(estimator);
                }

                @Override
                public long getEstimatedSize() {
                    return delegate.getEstimatedSize();
                }

                @Override
                public long getEstimatedDuration() {
                    return delegate.getEstimatedDuration();
                }

                @Override
                public long getEstimatedUploadDuration() {
                    return delegate.getEstimatedUploadDuration();
                }
            };
            builder.scheduleTask(task, false, result -> result.unwrap(), false);
        }
    }

    /**
     * Gives the outputs only if the batch is complete and uncancelled, the current terrain states,
     * sections, both cameras and material match the request, and each captured section is still
     * what renderSection returns and is not disposed. Any mismatch invalidates, which releases the
     * stored outputs, and returns an empty map. On success the caller owns the outputs.
     */
    public Map<Long, ChunkBuildOutput> take(AerialSlamTerrainSnapshot currentTerrain,
            Set<Long> sections, Vector3dc cameraPosition, Vector3dc currentCamera,
            LongFunction<RenderSection> renderSection, int terrainFrame) {
        if (batch == null || !batch.ready() || target == null
                || !target.states().equals(currentTerrain.states())
                || !originals.keySet().equals(sections) || !sameCamera(camera, cameraPosition)
                || !sameCamera(camera, currentCamera)
                || !material.same(material())) {
            invalidate();
            return Map.of();
        }
        for (Map.Entry<Long, RenderSection> entry : originals.entrySet()) {
            if (renderSection.apply(entry.getKey()) != entry.getValue()
                    || entry.getValue().isDisposed()) {
                invalidate();
                return Map.of();
            }
        }
        Map<Long, ChunkBuildOutput> owned = batch.take();
        Map<Long, ChunkBuildOutput> rebound = new LinkedHashMap<>();
        for (Map.Entry<Long, ChunkBuildOutput> entry : owned.entrySet()) {
            ChunkBuildOutput source = entry.getValue();
            // Each output is re-created for the live section with the given terrainFrame, reusing
            // the translucent data, info, meshes and sorter.
            ChunkBuildOutput output = new ChunkBuildOutput(originals.get(entry.getKey()), terrainFrame,
                    source.translucentData, source.info, source.meshes);
            output.setSorter(source.getSorter());
            rebound.put(entry.getKey(), output);
        }
        // The batch is already closed and empty, so this releases nothing and only resets state
        // for the next prepare.
        invalidate();
        return rebound;
    }

    /** 只用于原子标记队列已成功安排完成标记，确保交付区会继续排空。 */
    public static ChunkJob handoffJob() {
        return HANDOFF;
    }

    /**
     * Compares exact bits, so 0.0 against -0.0 is false; null or a non-finite first coordinate is
     * also false.
     */
    private static boolean sameCamera(Vector3dc first, Vector3dc second) {
        return first != null && second != null
                && Double.isFinite(first.x()) && Double.isFinite(first.y()) && Double.isFinite(first.z())
                && Double.doubleToLongBits(first.x()) == Double.doubleToLongBits(second.x())
                && Double.doubleToLongBits(first.y()) == Double.doubleToLongBits(second.y())
                && Double.doubleToLongBits(first.z()) == Double.doubleToLongBits(second.z());
    }
}
