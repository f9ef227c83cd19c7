/*
 * Applies a list of render-state shards in order and, on close, clears every shard that setup
 * reached, so the object can wrap a draw in try-with-resources.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;

/** Exception-safe owner for an already validated render-state chain. */
public final class EffectNativeState implements AutoCloseable {
    private final List<? extends RenderStateShard> states;
    private int entered;

    public EffectNativeState(List<? extends RenderStateShard> states) {
        this.states = states;
    }

    public boolean usesMainTarget() {
        return states.contains(RenderStateShard.MAIN_TARGET);
    }

    public void setup() {
        // Resumes from the first shard not yet set up, so a second call after a full setup does
        // nothing.
        while (entered < states.size()) {
            // Counted before setup so a failing state is still cleared on close.
            RenderStateShard state = states.get(entered++);
            state.setupRenderState();
        }
    }

    @Override
    public void close() {
        Throwable failure = null;
        int count = entered;
        // Reset before clearing, so a repeated close does nothing even after a failed clear.
        entered = 0;
        for (int i = 0; i < count; i++) {
            try {
                // Clears in the same order as setup; a shard that throws does not stop the
                // remaining shards from being cleared.
                states.get(i).clearRenderState();
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else {
                    failure.addSuppressed(error);
                }
            }
        }
        // The first failure is rethrown only after every clear has been attempted, with any later
        // failures attached as suppressed.
        if (failure instanceof RuntimeException error) {
            throw error;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }
}
