/*
 * Attaches to Sodium's RenderSectionManager and implements AerialSlamSodiumTerrainBridge so
 * terrain-mask code can drive it. Construction binds this manager to AerialSlamTerrainMask, and
 * destroy invalidates the prebuild and then unbinds. Any scheduleRebuild, section addition or
 * section removal invalidates that section in the per-manager AerialSlamSodiumPrebuild.
 * prepareTerrain lets the prebuild mesh sections ahead of time against a future snapshot.
 * rebuildTerrain then hands those prepared outputs straight to Sodium's result queue or, when none
 * come back, rebuilds the sections synchronously; both paths end by uploading and marking the
 * graph dirty.
 */
package com.dalbenia.edenpower.mixin.compat.sodium;

import com.dalbenia.edenpower.impl.client.render.AerialSlamSodiumPrebuild;
import com.dalbenia.edenpower.impl.client.render.AerialSlamSodiumTerrainBridge;
import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainEligibility;
import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainMask;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkUpdateTypes;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.UnlimitedResourceBudget;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.UploadResourceBudget;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the Sodium render section manager to the terrain mask and rebuilds the requested
 * sections, handing over prebuilt meshes when they are available.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager",
        remap = false)
public abstract class AerialSlamSodiumUpdateMixin implements AerialSlamSodiumTerrainBridge {
    @Shadow @Final private ChunkBuilder builder;
    @Shadow @Final
    private ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults;
    /**
     * Sodium's frame counter; rebuildTerrain advances it before taking prepared output, and
     * handed-off sections are stamped with the new value.
     */
    @Shadow private int frame;
    @Shadow private Vector3dc cameraPosition;
    @Shadow public abstract ChunkBuilderMeshingTask createRebuildTask(RenderSection section,
                                                                      int alignment);
    @Shadow public abstract void scheduleRebuild(int x, int y, int z, boolean important);
    /**
     * Shadowed private methods need a body to compile; Mixin discards it and links the call to the
     * target's own method.
     */
    @Shadow private RenderSection getRenderSection(int x, int y, int z) { throw new AssertionError(); }
    @Shadow private void submitSectionTask(ChunkJobCollector collector, RenderSection section,
                                            int type, UploadResourceBudget budget, boolean blocking) {
        throw new AssertionError();
    }
    @Shadow public abstract void markGraphDirty();
    @Shadow public abstract void uploadChunks();

    /**
     * One prebuild per manager, created with it and invalidated when the manager is destroyed.
     */
    @Unique private final AerialSlamSodiumPrebuild edenpower$prebuild =
            new AerialSlamSodiumPrebuild();

    @Inject(method = "<init>", at = @At("RETURN"), require = 1)
    private void edenpower$bindTerrain(CallbackInfo ci) {
        // Bound at RETURN, so the mask only sees a fully constructed manager.
        AerialSlamTerrainMask.bindSodium(this);
    }

    @Inject(method = "destroy", at = @At("HEAD"), require = 1)
    private void edenpower$unbindTerrain(CallbackInfo ci) {
        // Prepared work is dropped before the mask is unbound from this manager.
        edenpower$prebuild.invalidate();
        AerialSlamTerrainMask.unbindSodium(this);
    }

    @Inject(method = "scheduleRebuild", at = @At("HEAD"), require = 1)
    private void edenpower$invalidateTerrain(int x, int y, int z, boolean important,
                                             CallbackInfo ci) {
        // Every rebuild request discards any prepared mesh for that section, including the
        // requests the synchronous path below issues.
        edenpower$prebuild.invalidateSection(x, y, z);
    }

    /**
     * Both section events share one handler because each takes the same x, y, z section
     * coordinates.
     */
    @Inject(method = {"onSectionAdded", "onSectionRemoved"}, at = @At("HEAD"), require = 1)
    private void edenpower$invalidateSections(int x, int y, int z, CallbackInfo ci) {
        edenpower$prebuild.invalidateSection(x, y, z);
    }

    /**
     * Decodes a packed section key into section coordinates; the result is null when no render
     * section exists there, as the null check in rebuildTerrain allows.
     */
    @Unique private RenderSection edenpower$section(long key) {
        SectionPos pos = SectionPos.of(key);
        return getRenderSection(pos.x(), pos.y(), pos.z());
    }

    /**
     * Reads the live camera from the game renderer, separate from Sodium's shadowed
     * cameraPosition; prepare and take receive both.
     */
    @Unique private Vector3d edenpower$currentCamera() {
        Vec3 pos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return new Vector3d(pos.x, pos.y, pos.z);
    }

    @Override
    @Unique
    public void edenpower$prepareTerrain(AerialSlamTerrainSnapshot future, Set<Long> sections) {
        // Fields and methods are copied into locals and function objects, so prepare receives
        // plain values and functions rather than this mixin instance.
        AerialSlamSodiumPrebuild prebuild = edenpower$prebuild;
        AerialSlamTerrainSnapshot snapshot = AerialSlamTerrainMask.snapshot();
        Vector3dc cameraPosition = this.cameraPosition;
        Vector3d camera = edenpower$currentCamera();
        ChunkBuilder builder = this.builder;
        LongFunction sectionLookup = this::edenpower$section;
        BiFunction meshingTask =
                (BiFunction<RenderSection, Integer, ChunkBuilderMeshingTask>)
                        this::createRebuildTask;
        // A new eligibility filter is built for each call and adapted to the two-argument test
        // that prepare takes.
        AerialSlamTerrainEligibility eligibility = new AerialSlamTerrainEligibility();
        prebuild.prepare(snapshot, future, sections, cameraPosition, camera, builder,
                sectionLookup, meshingTask, (section, type) -> eligibility.test(section, type));
    }

    @Override
    @Unique
    public void edenpower$cancelPreparation() {
        edenpower$prebuild.invalidate();
    }

    @Override
    @Unique
    public boolean edenpower$terrainReady() {
        // Ready only once Sodium has set its camera position, which prepare and take both receive.
        return cameraPosition != null;
    }

    @Override
    @Unique
    public void edenpower$rebuildTerrain(Set<Long> sections) {
        // The finally block balances this with exitManagedCode, even if take or a build throws.
        RenderDevice.enterManagedCode();
        try {
            // The frame is advanced first so take and every handed-off section use the new number.
            frame++;
            // take receives the current mask, the requested sections, both camera positions and
            // the new frame, and returns prepared outputs keyed by section key. An empty map
            // selects the synchronous path below.
            Map<Long, ChunkBuildOutput> prepared =
                    edenpower$prebuild.take(AerialSlamTerrainMask.snapshot(), sections,
                            cameraPosition, edenpower$currentCamera(),
                            this::edenpower$section, frame);
            // When any prepared output comes back, only those sections are handed over and the
            // method returns; requested sections without output are not rebuilt in this call.
            if (!prepared.isEmpty()) {
                for (var result : prepared.entrySet()) {
                    RenderSection section = result.getValue().render;
                    // A running job is marked cancelled and replaced by the handoff job, so the
                    // section records this prepared output as its latest submission.
                    if (section.getRunningJob() != null) section.getRunningJob().setCancelled();
                    section.setRunningJob(AerialSlamSodiumPrebuild.handoffJob());
                    section.setLastSubmittedFrame(frame);
                    section.clearPendingUpdate();
                    // Queued as a successful job result in buildResults, the same queue the
                    // collector below feeds, so uploadChunks picks it up.
                    buildResults.add(ChunkJobResult.successfully(result.getValue()));
                }
                uploadChunks();
                markGraphDirty();
                return;
            }

            // The collector pushes each finished job into buildResults, the same queue the handoff
            // path fills.
            ChunkJobCollector collector = new ChunkJobCollector(buildResults::add);
            for (long key : sections) {
                SectionPos pos = SectionPos.of(key);
                // Requests an important rebuild, which also discards any prepared mesh through the
                // hook above, before the section is submitted directly.
                scheduleRebuild(pos.x(), pos.y(), pos.z(), true);
                RenderSection section = getRenderSection(pos.x(), pos.y(), pos.z());
                // Missing or disposed sections are skipped for direct submission, though
                // scheduleRebuild has already been requested for them.
                if (section == null || section.isDisposed()) continue;
                if (section.getRunningJob() != null) section.getRunningJob().setCancelled();
                // The joined update type, unlimited upload budget and blocking flag are passed
                // unchanged to Sodium's own submit method.
                submitSectionTask(collector, section,
                        ChunkUpdateTypes.join(2, 4),
                        UnlimitedResourceBudget.INSTANCE, true);
            }
            // Blocks until the collected jobs finish, so the upload that follows includes every
            // mesh submitted above.
            collector.awaitCompletion(builder);
            uploadChunks();
            markGraphDirty();
        } finally {
            RenderDevice.exitManagedCode();
        }
    }
}
