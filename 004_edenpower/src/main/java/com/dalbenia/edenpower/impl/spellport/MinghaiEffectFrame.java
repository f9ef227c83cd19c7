/*
 * Gathers one frame's storm pieces (environment strength, clouds and lightning bolts) and replays
 * them through a Sink in the order darkness, backdrop, clouds, arcs, bolts. draw adapts
 * EffectPass.draw into a Sink, while submit accepts any Sink. Collected state lasts only until
 * submission, because submit always clears it afterwards.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/// Collects one frame's storm contributions and emits them in a fixed order:
/// optional darkness and backdrop first, then clouds, cloud arcs, and finally
/// lightning bolts. The frame is cleared after every submission.
public final class MinghaiEffectFrame {
    /**
     * These only label the passes; the actual order is fixed by the sequence of calls in submit.
     */
    public enum Phase { DARKNESS, BACKDROP, CLOUDS, ARCS, BOLTS }

    @FunctionalInterface
    public interface Sink {
        void draw(Phase phase, EffectMaterial material, EffectPass.Parameters parameters,
                  Consumer<VertexConsumer> emit);
    }

    private final List<MinghaiStormRenderer.Cloud> clouds = new ArrayList<>(3);
    private final List<MinghaiLightningParticle> bolts = new ArrayList<>();
    private Camera camera;
    private float partial;
    private float backdropAge;
    /**
     * A value above zero is what enables the darkness and backdrop passes; only environment sets
     * it.
     */
    private float strength;

    public MinghaiEffectFrame(Camera camera, float partial) {
        this.camera = camera;
        this.partial = partial;
    }

    void environment(float strength, float age) {
        this.strength = strength;
        this.backdropAge = age;
    }

    void addCloud(MinghaiStormRenderer.Cloud cloud) {
        // Null clouds are dropped, so the later passes never see them.
        if (cloud != null) clouds.add(cloud);
    }

    public void addBolt(MinghaiLightningParticle bolt) {
        bolts.add(bolt);
    }

    public boolean isEmpty() {
        // A frame with no strength, clouds or bolts would emit no pass at all.
        return strength <= 0.0F && clouds.isEmpty() && bolts.isEmpty();
    }

    public void draw(RenderLevelStageEvent event, boolean shaderMode) {
        submit(shaderMode, (phase, material, parameters, emit) ->
                EffectPass.draw(event, material, shaderMode, parameters, emit));
    }

    public void submit(boolean shaderMode, Sink sink) {
        try {
            if (strength > 0.0F) {
                // Darkness is drawn only in shader mode, while the backdrop is drawn in both
                // modes.
                if (shaderMode) {
                    sink.draw(Phase.DARKNESS, MinghaiEffectMaterials.EMISSIVE, MinghaiEffectMaterials.DARKNESS,
                            out -> MinghaiStormRenderer.emitDarkness(out, strength));
                }
                sink.draw(Phase.BACKDROP, MinghaiEffectMaterials.CLOUD,
                        new MinghaiEffectMaterials.CloudParameters(backdropAge, 0.0F, 0.0F, 0.0F, true),
                        out -> MinghaiStormRenderer.emitSkyBackdrop(out, strength));
            }
            // One pass per cloud, since each cloud carries its own shader parameters.
            for (var cloud : clouds) {
                sink.draw(Phase.CLOUDS, MinghaiEffectMaterials.CLOUD, cloud.parameters(),
                        out -> MinghaiStormRenderer.emitCloud(out, cloud));
            }
            if (!clouds.isEmpty()) {
                // Arcs of all clouds are batched into one pass.
                sink.draw(Phase.ARCS, MinghaiEffectMaterials.EMISSIVE, EffectPass.Parameters.NONE, out -> {
                    for (var cloud : clouds) {
                        MinghaiCloudLightningRenderer.emit(out, cloud);
                    }
                });
            }

            if (!bolts.isEmpty()) {
                // All bolts share the particle atlas, so they are drawn in one pass.
                sink.draw(Phase.BOLTS, MinghaiEffectMaterials.BOLT, MinghaiEffectMaterials.PARTICLE_ATLAS,
                        out -> {
                    for (var bolt : bolts) {
                        bolt.renderBolt(out, camera, partial);
                    }
                });
            }
        } finally {
            // Clearing in finally resets the frame even when a sink throws, so clouds or bolts
            // never carry into the next submission; it also drops the camera, which only the
            // constructor sets.
            clear();
        }
    }

    public void clear() {
        clouds.clear();
        bolts.clear();
        camera = null;
        partial = 0.0F;
        backdropAge = 0.0F;
        strength = 0.0F;
    }
}
