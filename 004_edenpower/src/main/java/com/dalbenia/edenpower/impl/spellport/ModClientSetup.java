/*
 * Wires the client side of the mod: init takes the mod event bus for the one-time registration
 * events (particle providers, model layers, entity renderers, reload listeners) and adds runtime
 * handlers to the global NeoForge bus. The runtime handlers drive Shadow Lurk input, bone-hand
 * camera shake, the Minghai storm, scorch and target effects, and hide players carrying the
 * SHADOW_LURK effect. The registration handlers tie the types declared in ModParticles,
 * ModEntities and ModModelLayers to their client factories, so a type added there needs a matching
 * line here.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.client.render.FireballRenderer;
import com.dalbenia.edenpower.impl.client.render.FrostArrowModelResources;
import com.dalbenia.edenpower.impl.client.render.FrostArrowRenderer;
import com.dalbenia.edenpower.impl.client.render.PhantomScytheResources;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side event hooks. */
public final class ModClientSetup {
    /**
     * Must run before the mod bus posts its registration events; a handler added after its event
     * has fired never receives it.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(ModClientSetup::particles);
        modEventBus.addListener(ModClientSetup::layers);
        modEventBus.addListener(ModClientSetup::renderers);
        modEventBus.addListener(ModClientSetup::reloadResources);

        // Game-bus listeners receive per-tick, input, camera, render and logout events for as long
        // as the client runs.
        NeoForge.EVENT_BUS.addListener(ShadowLurkClient::onMovementInputUpdate);
        NeoForge.EVENT_BUS.addListener(ShadowLurkClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ShadowLurkClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(BoneHandCameraShake::onComputeCameraAngles);
        NeoForge.EVENT_BUS.addListener(ModClientSetup::hideLurkingPlayer);
        NeoForge.EVENT_BUS.addListener(MinghaiStormClient::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(MinghaiStormClient::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(MinghaiStormClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MinghaiStormClient::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(MinghaiStormClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(MinghaiScorchRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(MinghaiTargetClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MinghaiTargetClient::onLoggingOut);
    }

    private static void reloadResources(RegisterClientReloadListenersEvent event) {
        // Drop the cached bone-hand mesh whenever resources reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> BoneHandMesh.clearCache());
        // These singletons are reloaded with the other client resources, so their model data
        // follows resource-pack changes.
        event.registerReloadListener(FrostArrowModelResources.INSTANCE);
        event.registerReloadListener(FrostDragonModelResources.INSTANCE);
        event.registerReloadListener(PhantomScytheResources.INSTANCE);
    }

    /** Players under Shadow Lurk are not rendered. */
    private static void hideLurkingPlayer(RenderPlayerEvent.Pre event) {
        // Cancelling the Pre event skips drawing the whole player model for that frame, for any
        // player seen with the effect.
        if (event.getEntity().hasEffect(ModEffects.SHADOW_LURK)) event.setCanceled(true);
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        // Runs once in the particle registration phase, before any provider is created.
        MinghaiScorchLogic.warmUp();
        // The sprite-set form gives the factory the sprites loaded for this type; the options cast
        // matches the ParticleType<MinghaiLightningOptions> declared in ModParticles.
        event.registerSpriteSet(ModParticles.MINGHAI_LIGHTNING.get(),
                sprites -> (options, level, x, y, z, vx, vy, vz) -> MinghaiLightningParticle.create(level, x, y, z,
                        (MinghaiLightningOptions) options, sprites));
        // registerSpecial provides no sprite set; only the options' end() value and the spawn
        // position reach the particle.
        event.registerSpecial(ModParticles.ELDRITCH_LIGHTNING.get(),
                (options, level, x, y, z, vx, vy, vz) -> new EldritchLightningParticle(level, x, y, z,
                        ((EldritchLightningOptions) options).end()));
        // The three frost mist types share one particle class and differ only in the factory
        // method; velocity arguments are ignored.
        event.registerSpecial(ModParticles.FROST_MIST.get(), (options, level, x, y, z, vx, vy, vz) ->
                FrostMistParticle.band(level, x, y, z));
        event.registerSpecial(ModParticles.FROST_MIST_CARPET.get(), (options, level, x, y, z, vx, vy, vz) ->
                FrostMistParticle.carpet(level, x, y, z));
        event.registerSpecial(ModParticles.FROST_MIST_WISP.get(), (options, level, x, y, z, vx, vy, vz) ->
                FrostMistParticle.wisp(level, x, y, z));
    }

    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds the bat model to the layer key in ModModelLayers, built with no cube inflation.
        event.registerLayerDefinition(ModModelLayers.SPELL_BAT, () ->
                SpellBatModel.getTexturedModelData(CubeDeformation.NONE));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Rift Pierce and the Minghai storm have no entity model of their own.
        event.registerEntityRenderer(ModEntities.RIFT_PIERCE.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.MINGHAI_STORM.get(), NoopRenderer::new);
        // Each of the nine types in ModEntities gets a renderer here, the first two through
        // NoopRenderer.
        event.registerEntityRenderer(ModEntities.ELDRITCH_ORB.get(), EldritchOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELL_BAT.get(), SpellBatRenderer::new);
        event.registerEntityRenderer(ModEntities.SWORD_RUSH.get(), SwordRushRenderer::new);
        event.registerEntityRenderer(ModEntities.FROST_DRAGON_MIST.get(), FrostMistDragonRenderer::new);
        event.registerEntityRenderer(ModEntities.BONE_GRIP.get(), BoneHandRenderer::new);
        event.registerEntityRenderer(ModEntities.SKILL_FIREBALL.get(), FireballRenderer::new);
        event.registerEntityRenderer(ModEntities.SKILL_FROST_ARROW.get(), FrostArrowRenderer::new);
    }

    private ModClientSetup() {
    }
}
