/*
 * Applies a list of render state shards in order, and later clears exactly the ones it applied, so
 * a setup that stops partway is still undone.
 */
package com.dalbenia.edenlib.impl.client.render;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;

final class GlintNativeState implements AutoCloseable {
    private final List<? extends RenderStateShard> states;
    private int entered;

    GlintNativeState(List<? extends RenderStateShard> states) { this.states = states; }

    boolean usesMainTarget() { return states.contains(RenderStateShard.MAIN_TARGET); }

    void setup() {
        while (entered < states.size()) states.get(entered++).setupRenderState();
    }

    @Override
    public void close() {
        int count = entered;
        // Reset before clearing, so a second close clears nothing.
        entered = 0;
        try (GlintCleanup cleanup = new GlintCleanup()) {
            for (int i = 0; i < count; i++) cleanup.run(states.get(i)::clearRenderState);
        }
    }
}
