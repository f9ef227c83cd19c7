/*
 * Keeps a client-side map from block positions to substitute block states, and turns each change
 * to that map into section keys whose meshes must be rebuilt. replace swaps the published snapshot
 * and adds to a pending set every section touched by a position whose state appeared, vanished or
 * changed. flush then rebuilds those sections, either through a bound Sodium bridge or
 * synchronously through vanilla's dispatcher, using any results AerialSlamVanillaPrebuild
 * prepared. prepare starts speculative builds toward a future map only while nothing is pending.
 * cancelPreparation, clear and forgetLevel tear that speculative work down in different ways.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;
import com.dalbenia.edenpower.mixin.AerialSlamLevelRendererAccessor;
import com.dalbenia.edenpower.mixin.AerialSlamViewAreaAccessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/** Holds the active terrain mask and rebuilds the sections it touches. */
public final class AerialSlamTerrainMask {
    /**
     * Volatile, so snapshot() readers see the latest map published by replace or forgetLevel; an
     * empty map is always stored as the shared EMPTY instance.
     */
    private static volatile AerialSlamTerrainSnapshot hidden = AerialSlamTerrainSnapshot.EMPTY;
    /**
     * Pending section keys, decoded with SectionPos.of in flush; a plain HashSet with no locking,
     * drained by flush and forgetLevel.
     */
    private static final Set<Long> DIRTY = new HashSet<>();
    private static AerialSlamSodiumTerrainBridge sodiumBridge;

    /**
     * A later bind simply replaces an earlier bridge.
     */
    public static void bindSodium(AerialSlamSodiumTerrainBridge bridge) {
        sodiumBridge = bridge;
    }

    /**
     * Only the currently bound bridge can unbind itself, so a stale bridge unbinding late cannot
     * drop a newer one.
     */
    public static void unbindSodium(AerialSlamSodiumTerrainBridge bridge) {
        if (sodiumBridge == bridge) {
            sodiumBridge = null;
        }
    }

    private static final boolean SODIUM = ModList.get().isLoaded("sodium");

    private AerialSlamTerrainMask() {
    }

    /**
     * && binds tighter than ||: without Sodium this is always true, with Sodium it needs a bound
     * bridge that reports ready.
     */
    public static boolean ready() {
        return !SODIUM || sodiumBridge != null && sodiumBridge.edenpower$terrainReady();
    }

    public static AerialSlamTerrainSnapshot snapshot() {
        return hidden;
    }

    /**
     * Diffs in both directions so that removed, added and changed positions all mark sections; a
     * changed position is visited twice, but the set keeps each section once. Example: previous
     * {p→stone}, next {q→air} dirties the sections of p (next.get(p) is null) and of q.
     */
    public static void replace(Map<Long, BlockState> next) {
        var previous = hidden.states();
        if (previous.equals(next)) return;
        hidden = next.isEmpty() ? AerialSlamTerrainSnapshot.EMPTY : new AerialSlamTerrainSnapshot(next);
        for (var e : previous.entrySet()) if (!e.getValue().equals(next.get(e.getKey()))) dirty(e.getKey());
        for (var e : next.entrySet()) if (!e.getValue().equals(previous.get(e.getKey()))) dirty(e.getKey());
    }

    private static void dirty(long pos) {
        AerialSlamTerrainSnapshot.dirtySections(pos, DIRTY);
    }

    public static void flush() {
        if (DIRTY.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no level there is nothing to rebuild, so pending work is dropped rather than kept.
        if (mc.level == null) {
            DIRTY.clear();
            return;
        }
        if (SODIUM) {
            // Bridge not ready yet: DIRTY is kept for a later flush.
            if (!ready()) return;
            sodiumBridge.edenpower$rebuildTerrain(Set.copyOf(DIRTY));
            DIRTY.clear();
            return;
        }
        ViewArea view = ((AerialSlamLevelRendererAccessor) mc.levelRenderer).edenpower$getViewArea();
        SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
        // Renderer not set up: DIRTY is kept so a later flush retries.
        if (view == null || dispatcher == null) return;
        RenderRegionCache regions = new RenderRegionCache();
        // Prebuilt outputs for the current snapshot, keyed by section key; the finally block
        // closes every one, and Output.close releases only results that compile did not hand to
        // vanilla.
        var prepared = AerialSlamVanillaPrebuild.take(hidden, Set.copyOf(DIRTY));
        try {
            for (long sectionKey : DIRTY) {
                BlockPos origin = SectionPos.of(sectionKey).origin();
                SectionRenderDispatcher.RenderSection section =
                        ((AerialSlamViewAreaAccessor) view).edenpower$getRenderSectionAt(origin);
                // Skips sections the view area does not hold at exactly this origin.
                if (section == null || !section.getOrigin().equals(origin)) continue;
                if (!section.hasAllNeighbors()) {
                    // Leave the section marked dirty for vanilla until all
                    // of its neighbours are available.
                    section.setDirty(false);
                    continue;
                }
                // prepared.get may return null; the scope then clears the thread-local entry, so
                // compile runs vanilla's own fallback.
                try (var scope = AerialSlamVanillaHandoff.open(sectionKey, prepared.get(sectionKey))) {
                    // Rebuild and upload through vanilla's own path; the
                    // handoff scope supplies any prebuilt results.
                    dispatcher.rebuildSectionSync(section, regions);
                    dispatcher.uploadAllPendingUploads();
                    section.setNotDirty();
                }
            }
            // Reached only if every section was processed; if a rebuild throws, DIRTY survives for
            // the next flush while the outputs are still closed.
            DIRTY.clear();
        } finally {
            prepared.values().forEach(AerialSlamVanillaHandoff.Output::close);
        }
    }
    /**
     * Speculation starts only once all masked changes are flushed, so it builds on what is already
     * rendered.
     */
    public static boolean canPrepare() {
        return ready() && DIRTY.isEmpty();
    }

    public static void prepare(Map<Long, BlockState> future) {
        if (!canPrepare()) return;
        // Sections that differ between the current mask and the requested future; none means
        // earlier speculation is stale and is cancelled.
        Set<Long> sections = AerialSlamTerrainTransition.sections(hidden.states(), future);
        if (sections.isEmpty()) {
            cancelPreparation();
            return;
        }
        AerialSlamTerrainSnapshot target = new AerialSlamTerrainSnapshot(future);
        // canPrepare passed, so with Sodium the bridge is known to be bound here.
        if (SODIUM) sodiumBridge.edenpower$prepareTerrain(target, sections);
        else AerialSlamVanillaPrebuild.prepare(hidden, target, sections);
    }

    /** Cancels any speculative prebuild work. */
    public static void cancelPreparation() {
        // Both paths are cancelled; the vanilla prebuild is invalidated even when Sodium is in
        // use.
        if (sodiumBridge != null) sodiumBridge.edenpower$cancelPreparation();
        AerialSlamVanillaPrebuild.invalidate();
    }

    /**
     * Goes through replace, so sections under previously masked positions are dirtied and shown as
     * the real world on the next flush.
     */
    public static void clear() {
        cancelPreparation();
        replace(Map.of());
    }

    /**
     * Unlike clear, dirties nothing and drops pending sections, since they belonged to the level
     * being left.
     */
    public static void forgetLevel() {
        cancelPreparation();
        hidden = AerialSlamTerrainSnapshot.EMPTY;
        DIRTY.clear();
    }
}
