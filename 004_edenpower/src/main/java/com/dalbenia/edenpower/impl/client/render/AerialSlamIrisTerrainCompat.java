/*
 * Bridges moving-terrain rendering to the Iris shader pipeline. beginLayer switches the pipeline
 * phase to match a terrain render type and returns a handle that restores the prior phase on
 * close. uploadMaterial captures the pipeline, block-id map and state flags so cached uploads can
 * be rebuilt when any of them changes. beginBlock and endBlock bracket each block's vertices with
 * its material id and light emission.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.world.level.block.state.BlockState;

/** Keeps the Iris render phase and block ids in place while rendering moving terrain. */
final class AerialSlamIrisTerrainCompat {
    record Scope(net.irisshaders.iris.pipeline.WorldRenderingPipeline pipeline,
                 net.irisshaders.iris.pipeline.WorldRenderingPhase previous) implements AutoCloseable {
        /**
         * Restores the phase that was active when the scope opened.
         */
        @Override public void close() { pipeline.setPhase(previous); }
    }

    static AutoCloseable beginLayer(net.minecraft.client.renderer.RenderType layer) {
        net.irisshaders.iris.pipeline.WorldRenderingPipeline pipeline =
            net.irisshaders.iris.Iris.getPipelineManager().getPipelineNullable();
        // Returns null when no pipeline is active, so callers must check for null before closing.
        if (pipeline == null) return null;
        Scope scope = new Scope(pipeline, pipeline.getPhase());
        pipeline.setPhase(net.irisshaders.iris.pipeline.WorldRenderingPhase.fromTerrainRenderType(layer));
        return scope;
    }

    static AerialSlamFrameUpload.Material uploadMaterial() {
        net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings settings =
            net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings.INSTANCE;
        // Bit 1 is always set, so this material never equals VANILLA, whose flags are 0; the other
        // bits track the Iris toggles below.
        int flags = 1;
        if (net.irisshaders.iris.vertices.ImmediateState.skipExtension.get()) flags |= 2;
        if (net.irisshaders.iris.vertices.ImmediateState.isRenderingLevel) flags |= 4;
        if (settings.shouldUseSeparateAo()) flags |= 8;
        if (net.irisshaders.iris.Iris.isPackInUseQuick()) flags |= 0x10;
        return new AerialSlamFrameUpload.Material(net.irisshaders.iris.Iris.getPipelineManager().getPipelineNullable(),
            settings.getBlockStateIds(), flags);
    }

    /* Tags the following vertices with the block's Iris material id and light emission. */
    static void beginBlock(com.mojang.blaze3d.vertex.BufferBuilder buffer, BlockState state, int x, int y, int z) {
        it.unimi.dsi.fastutil.objects.Object2IntMap<BlockState> ids =
            net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings.INSTANCE.getBlockStateIds();
        // Only block-sensitive builders take tags; other buffers are left untouched.
        if (buffer instanceof net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder sensitive) {
            // A missing id map or an unmapped state both give id -1.
            sensitive.beginBlock(ids == null ? -1 : ids.getOrDefault(state, -1), (byte) -1,
                (byte) state.getLightEmission(), x, y, z);
        }
    }

    static void endBlock(com.mojang.blaze3d.vertex.BufferBuilder buffer) {
        if (buffer instanceof net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder sensitive) {
            sensitive.endBlock();
        }
    }
}
