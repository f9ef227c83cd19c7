/*
 * Lets the current thread supply one prebuilt SectionCompiler.Results keyed by section, so that
 * compile returns it instead of calling the fallback when the section matches. Scope saves the
 * previous thread-local entry and restores it on close, so scopes nest. Output records whether
 * compile took its results; close releases only unconsumed results and closes any buffers.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.MeshData;

import java.util.function.Supplier;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.SectionPos;

/** Hands prebuilt section results to vanilla's compile step for the current thread. */
public final class AerialSlamVanillaHandoff {
    public static final class Output implements AutoCloseable {
        final SectionCompiler.Results results;
        private final SectionBufferBuilderPack buffers;
        private boolean consumed;
        private boolean closed;

        public Output(SectionCompiler.Results results, SectionBufferBuilderPack buffers) {
            this.results = results;
            this.buffers = buffers;
        }

        /**
         * Sums the remaining vertex and index bytes across all rendered layers.
         */
        long bytes() {
            long size = 0;
            for (MeshData mesh : results.renderedLayers.values()) {
                size += mesh.vertexBuffer().remaining();
                if (mesh.indexBuffer() != null) size += mesh.indexBuffer().remaining();
            }
            return size;
        }

        @Override
        public void close() {
            // Idempotent, so flush's finally block may close outputs more than once safely.
            if (closed) return;
            closed = true;
            if (!consumed) results.release();
            if (buffers != null) buffers.close();
        }
    }

    private record Entry(long key, Output output) {
    }
    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<>();

    private AerialSlamVanillaHandoff() {
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Read at construction, before the constructor body replaces the entry.
         */
        private final Entry previous = CURRENT.get();

        private Scope(long key, Output output) {
            // A null output clears the entry, so compile inside this scope falls back instead of
            // seeing an outer scope's output.
            if (output == null) CURRENT.remove();
            else CURRENT.set(new Entry(key, output));
        }

        @Override
        public void close() {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static Scope open(long key, Output output) {
        return new Scope(key, output);
    }

    /**
     * Runs upload with output installed for key, restoring the previous entry afterwards.
     */
    public static void with(long key, Output output, Runnable upload) {
        try (Scope scope = open(key, output)) {
            upload.run();
        }
    }

    public static SectionCompiler.Results compile(SectionPos pos,
                                                  Supplier<SectionCompiler.Results> fallback) {
        var entry = CURRENT.get();
        // consumed means each output is handed out at most once; a second compile of the same key
        // uses the fallback.
        if (entry == null || entry.key != pos.asLong() || entry.output.consumed)
            return fallback.get();
        entry.output.consumed = true;
        return entry.output.results;
    }
}
