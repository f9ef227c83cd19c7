/*
 * Collects the client's world effects into one shared EffectQueue per frame and draws them at the
 * end of the level render, together with a separate frame of lightning-bolt particles. Frame, view
 * and entity hooks drive an EffectFrameScope that decides which camera, stage, entity and world
 * source may submit, so only the main, non-shadow view fills the queue. onRenderLevel dispatches
 * by stage: direct-draw renderers run after entities, block entities and translucent blocks, fog
 * is captured after particles, and AFTER_LEVEL gathers particles and collectors, draws, then
 * empties the queue. Level changes, resource reloads, logout and a missing level reset this state.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.dalbenia.edenpower.impl.client.MeteorStrikeClient;
import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;
import com.dalbenia.edenpower.impl.client.PechCurseClient;
import com.dalbenia.edenpower.impl.client.ShockArcClient;
import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;
import com.dalbenia.edenpower.impl.client.SixfoldStarRingClient;
import com.dalbenia.edenpower.impl.client.events.ChainMiningClient;
import com.dalbenia.edenpower.impl.client.particle.FrostMistIrisCompat;
import com.dalbenia.edenpower.impl.client.render.BoundFurnaceGlintRenderer;
import com.dalbenia.edenpower.impl.client.render.ChainMiningHighlightRenderer;
import com.dalbenia.edenpower.impl.client.render.ChannelTargetIndicator;
import com.dalbenia.edenpower.impl.client.render.DomainCollapseRenderer;
import com.dalbenia.edenpower.impl.client.render.EarthShockRingEffect;
import com.dalbenia.edenpower.impl.client.render.FrostChantCircle;
import com.dalbenia.edenpower.impl.client.render.MeteorStrikeRenderer;
import com.dalbenia.edenpower.impl.client.render.MyriadSwordsRenderer;
import com.dalbenia.edenpower.impl.client.render.PechCurseOrbRenderer;
import com.dalbenia.edenpower.impl.client.render.PhantomScytheRenderer;
import com.dalbenia.edenpower.impl.client.render.RiftPierceRenderer;
import com.dalbenia.edenpower.impl.client.render.ShockArcRenderer;
import com.dalbenia.edenpower.impl.client.render.SixStarGuidingMeteorRenderer;
import com.dalbenia.edenpower.impl.client.render.SixfoldStarRingSwordsRenderer;
import com.dalbenia.edenpower.impl.client.render.SolarTorrentRenderer;
import com.dalbenia.edenpower.impl.client.render.SoulLanternOrbitRenderer;
import com.dalbenia.edenpower.impl.client.render.SoulSplitRenderer;
import com.dalbenia.edenpower.impl.spellport.MinghaiEffectFrame;
import com.dalbenia.edenpower.impl.spellport.MinghaiLightningParticle;
import com.dalbenia.edenpower.impl.spellport.MinghaiScorchRenderer;
import com.dalbenia.edenpower.impl.spellport.MinghaiStormRenderer;
import com.dalbenia.edenpower.impl.spellport.MinghaiTargetClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Queue owner and renderer entry for world effects. */
public final class WorldEffectRenderer {
    /**
     * Shared by particle, entity and world submissions; the AFTER_LEVEL draw clears it whether or
     * not anything was drawn.
     */
    private static final EffectQueue QUEUE = new EffectQueue();
    /**
     * The emitter's age slot carries the partial tick passed when the particle was queued.
     */
    private static final EffectQueue.Emitter<Particle> PARTICLE =
            (particle, out, event, partial) -> particle.render(out, event.getCamera(), partial);
    /**
     * Level the queued state belongs to; bindLevel compares it by identity and wipes everything
     * when it changes.
     */
    private static ClientLevel boundLevel;
    private static final EffectFrameScope FRAME = new EffectFrameScope();
    /**
     * Captured by the first beginFrame of a frame and reused for the AFTER_LEVEL draw, so nested
     * begins cannot change it.
     */
    private static float framePartial;

    /** Starts a render frame; the queue and partial tick are reset only when no frame is active yet. */
    public static void beginFrame(Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // Only the first begin of a frame resets state; a nested begin while FRAME is active keeps
        // the outer queue and partial tick.
        if (!FRAME.active()) {
            if (mc.level != null) {
                bindLevel(mc.level);
            }
            QUEUE.clear();
            framePartial = partial;
        }
        // The flag marks the main game camera outside a shadow pass, which later claims are
        // checked against.
        FRAME.begin(mc.level, camera, camera == mc.gameRenderer.getMainCamera() && !EffectViewCompat.isShadowPass());
    }

    public static void endFrame() {
        // Clears only when FRAME.end reports the frame closed, so a nested end leaves the queue
        // intact.
        if (FRAME.end()) {
            QUEUE.clear();
            EffectFog.clear();
        }
    }
    public static void beginView(Camera camera) { FRAME.beginView(camera); }
    public static void endView() { FRAME.endView(); }
    public static Object enterEntity(Entity entity) { return FRAME.enterEntity(entity); }
    public static void leaveEntity(Object previous) { FRAME.leaveEntity(previous); }
    public static float partialTick() { return framePartial; }
    public static boolean isMainView(RenderLevelStageEvent event) {
            return FRAME.matches(Minecraft.getInstance().level, event.getCamera()) && !EffectViewCompat.isShadowPass();
    }
    /**
     * Returns null unless the entity is live in the current level and the frame scope grants a
     * claim for the main camera; callers must check for null before adding.
     */
    public static EffectQueue entityQueue(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return entity.level() == mc.level && !entity.isRemoved()
                && FRAME.claimEntity(mc.level, mc.gameRenderer.getMainCamera(), entity,
                EffectViewCompat.isShadowPass()) ? QUEUE : null;
    }
    public static EffectQueue worldQueue(RenderLevelStageEvent event, Object source) {
        return FRAME.claimWorld(Minecraft.getInstance().level, event.getCamera(), source,
                EffectViewCompat.isShadowPass()) ? QUEUE : null;
    }
    public static void register(IEventBus modBus) {
        // Reload and shader registration go on the mod bus; render, tick and logout hooks go on
        // the game bus.
        modBus.addListener(WorldEffectRenderer::registerReload);
        modBus.addListener(EffectShaders::register);
        NeoForge.EVENT_BUS.addListener(WorldEffectRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(WorldEffectRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(WorldEffectRenderer::onLoggingOut);
    }

    private static void registerReload(RegisterClientReloadListenersEvent event) {
        // Queued entries, shock effects and cached geometry are dropped first, then materials
        // reload from the new resource manager.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            clear();
            EarthShockRingEffect.clear();
            ShockArcClient.clear();
            clearGeometry();
            EffectMaterials.reload(manager);
        });
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!isMainView(event)) {
            return;
        }
        if (!FRAME.claimStage(Minecraft.getInstance().level, event.getCamera(), event.getStage(),
                EffectViewCompat.isShadowPass())) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            try {
                drawNativeStage(event);
            } catch (RuntimeException | Error error) {
                QUEUE.clear();
                FRAME.clear();
                EffectFog.clear();
                throw error;
            }
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Fog from earlier stages is cleared once the sky is drawn, ahead of the capture after
            // particles.
            EffectFog.clear();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            try {
                if (Minecraft.getInstance().level != null) {
                    bindLevel(Minecraft.getInstance().level);
                }
                // Fog is captured after particles so the AFTER_LEVEL draw can use it; the domain,
                // scythe and soul-split collectors run in this stage, not at AFTER_LEVEL.
                EffectFog.capture();
                DomainCollapseRenderer.collect(event);
                PhantomScytheRenderer.collect(event);
                SoulSplitRenderer.collect(event);
            } catch (RuntimeException | Error error) {
                QUEUE.clear();
                FRAME.clear();
                EffectFog.clear();
                throw error;
            }
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // With no level, all state is reset instead of drawn.
        if (mc.level == null) {
            clear();
            clearGeometry();
            clearSwordState();
            SoulSplitRenderer.clear();
            return;
        }
        bindLevel(mc.level);
        FRAME.closeSubmissions();
        float partial = framePartial;
        Vec3 eye = event.getCamera().getPosition();
        MinghaiEffectFrame minghai = new MinghaiEffectFrame(event.getCamera(), partial);
        try {
            mc.particleEngine.iterateParticles(particle -> {
                if (particle instanceof MinghaiLightningParticle bolt) {
                    // A null frustum means no culling, so every bolt that passes visibleIn is
                    // accepted.
                    if (bolt.visibleIn(mc.level, partial) && (event.getFrustum() == null
                            || event.getFrustum().isVisible(bolt.getRenderBoundingBox(partial)))) {
                        minghai.addBolt(bolt);
                    }
                }
                // Tested independently of the bolt check, so a particle of both kinds goes into
                // both frames.
                if (particle instanceof EffectParticle effect) {
                    if (particle.isAlive() && effect.withinRange(particle, eye) && (event.getFrustum() == null
                            || event.getFrustum().isVisible(particle.getRenderBoundingBox(partial)))) {
                        // Each particle supplies its own sort distance; the frame partial queued
                        // here is what PARTICLE later hands to Particle.render.
                        QUEUE.add(effect.material(), effect.sortDistance(particle, eye, partial),
                                particle, partial, PARTICLE);
                    }
                }
            });

            EarthShockRingEffect.collect(event, QUEUE);
            ShockArcRenderer.collect(event, QUEUE);
            FrostChantCircle.collect(event, QUEUE);
            ChannelTargetIndicator.collect(event, QUEUE);
            MinghaiTargetClient.collect(event, QUEUE);
            SixStarGuidingMeteorRenderer.collect(event, QUEUE);
            PechCurseOrbRenderer.collect(event, QUEUE);
            RiftPierceRenderer.collect(event, QUEUE);
            SolarTorrentRenderer.collect(event, QUEUE);
            MinghaiStormRenderer.collect(event, minghai, partial);
            // Returning here still runs the finally block, so both frames are emptied.
            if (QUEUE.isEmpty() && minghai.isEmpty()) {
                return;
            }
            boolean shaderPack = FrostMistIrisCompat.isShaderPackInUse();
            // The render state wraps both draws and is closed even if one throws; bolts draw
            // before queued effects.
            try (EffectRenderState ignored = new EffectRenderState()) {
                minghai.draw(event, shaderPack);
                QUEUE.draw(event, shaderPack);
            }
        } finally {
            minghai.clear();
            QUEUE.clear();
        }
    }

    private static void drawNativeStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            SoulLanternOrbitRenderer.collect(event);
            MyriadSwordsRenderer.collect(event);
            SixfoldStarRingSwordsRenderer.collect(event);
            MeteorStrikeRenderer.collect(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            MinghaiScorchRenderer.collect(event);
            BoundFurnaceGlintRenderer.collect(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            ChainMiningHighlightRenderer.collect(event);
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, each tick drops queued state, geometry, sword state and soul-split
        // data.
        if (level == null) {
            clear();
            clearGeometry();
            clearSwordState();
            SoulSplitRenderer.clear();
        } else {
            // Binding on every tick catches a level switch even when no frame renders.
            bindLevel(level);
        }
    }
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout also clears the shock ring and arc state, which losing the level in onClientTick
        // does not.
        clear();
        EarthShockRingEffect.clear();
        ShockArcClient.clear();
        clearGeometry();
        clearSwordState();
        SoulSplitRenderer.clear();
    }

    private static void clearSwordState() { MyriadSwordsClient.clear(); SixfoldStarRingClient.clear(); }

    /**
     * Drops cached per-effect geometry; used on reload, logout and when the level is gone.
     */
    private static void clearGeometry() {
        MinghaiScorchRenderer.clear();
        BoundFurnaceGlintRenderer.clear();
        ChainMiningClient.clearVisuals();
        FrostChantCircle.clear();
        ChannelTargetIndicator.clear();
        MinghaiTargetClient.clear();
        MinghaiStormRenderer.clear();
        SixStarGuidingClient.clearMeteors();
        PechCurseClient.clear();
        RiftPierceRenderer.clear();
        SolarTorrentRenderer.clear();
        DomainCollapseRenderer.clear();
        PhantomScytheRenderer.clear();
        MeteorStrikeClient.clear();
    }
    private static void bindLevel(ClientLevel level) {
        // Switching levels wipes queued and frame state before the new level is recorded.
        if (boundLevel != level) {
            clear();
            boundLevel = level;
        }
    }

    /**
     * Releases the queue rather than only clearing it, and unbinds the level, so the next
     * bindLevel call with a level counts as a change.
     */
    public static void clear() {
        QUEUE.release();
        FRAME.clear();
        boundLevel = null;
        BoundFurnaceGlintRenderer.clear();
        EffectPass.clear();
        EffectFog.clear();
    }

    private WorldEffectRenderer() {}
}
