/*
 * Makes sure a shared vertex byte store is emptied after one glint batch, and wraps built mesh
 * data so it is closed exactly once. Closing the batch builds and closes any pending result, then
 * discards the store's contents.
 */
package com.dalbenia.edenlib.impl.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import java.nio.ByteBuffer;

final class GlintBatch implements AutoCloseable {
    private final ByteBufferBuilder storage;

    GlintBatch(ByteBufferBuilder storage) { this.storage = storage; }

    @Override
    public void close() {
        try (GlintCleanup cleanup = new GlintCleanup()) {
            // A separate run call for each step means a failure while building still lets discard
            // run.
            cleanup.run(() -> { ByteBufferBuilder.Result unused = storage.build(); if (unused != null) unused.close(); });
            cleanup.run(storage::discard);
        }
    }

    static final class OwnedMesh extends MeshData {
        private MeshData owned;

        OwnedMesh(MeshData mesh) {
            super(null, mesh.drawState());
            owned = mesh;
        }

        @Override public ByteBuffer vertexBuffer() { return owned.vertexBuffer(); }
        @Override public ByteBuffer indexBuffer() { return owned.indexBuffer(); }

        @Override
        public void close() {
            // The field is cleared before the close call, so a second close does nothing.
            MeshData value = owned;
            owned = null;
            if (value != null) value.close();
        }
    }
}
