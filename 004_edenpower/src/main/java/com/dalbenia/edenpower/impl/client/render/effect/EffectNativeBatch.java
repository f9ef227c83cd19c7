/*
 * Wraps two steps for meshes built in vanilla byte buffers: optional quad sorting, and release of
 * a buffer whose remaining contents will not be drawn.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

/** Vanilla-owned translucent-mesh preparation and resource cleanup. */
public final class EffectNativeBatch {
    public static void sort(
            MeshData mesh, boolean sortOnUpload, ByteBufferBuilder storage, VertexSorting sorting) {
        if (sortOnUpload) {
            // Sorts only when sortOnUpload is set; other meshes keep their submission order.
            mesh.sortQuads(storage, sorting);
        }
    }

    public static void discardUnused(ByteBufferBuilder storage) {
        try {
            // Anything still written is built and closed rather than drawn, and the finally block
            // discards the storage even if build or close throws.
            ByteBufferBuilder.Result unused = storage.build();
            if (unused != null) {
                unused.close();
            }
        } finally {
            storage.discard();
        }
    }

    private EffectNativeBatch() {
    }
}
