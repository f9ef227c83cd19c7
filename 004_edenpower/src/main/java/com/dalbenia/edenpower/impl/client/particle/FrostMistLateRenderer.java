/*
 * Forwards frost mist particle tracking, activity checks, client ticks and level render events to
 * one shared MistLatePipeline, so all callers share the same pipeline state.
 */
package com.dalbenia.edenpower.impl.client.particle;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class FrostMistLateRenderer {
    /**
     * The shader is passed as a method reference, so it is not fetched when this class
     * initializes.
     */
    private static final MistLatePipeline PIPELINE = new MistLatePipeline(FrostMistShaders::get);
    static void track(FrostMistParticle particle) {
        PIPELINE.track(particle);
    }

    static boolean isActive() {
        return PIPELINE.isActive();
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        PIPELINE.onClientTick(event);
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        PIPELINE.onRenderLevel(event);
    }

    private FrostMistLateRenderer() {}
}
