/*
 * Holds one closeable upload resource and reruns the upload only when the render key changes. The
 * resource is created lazily and reused across keys. prepare returns it only when the last upload
 * reported content and returns null otherwise; close releases it.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

/** Owns one upload resource and reuses its contents while the key is unchanged. */
final class AerialSlamFrameUpload<T extends AutoCloseable> implements AutoCloseable {
    /** Object references pin the Iris pipeline and ID-map buffer; flags pin renderer toggles. */
    record Material(Object pipeline, Object blockIds, int flags) {
        boolean same(Material other) {
            // Pipeline and id buffer are compared by reference, not equals.
            return other != null && pipeline == other.pipeline && blockIds == other.blockIds && flags == other.flags;
        }
    }

    static final Material VANILLA = new Material(null, null, 0);
    private T resource;
    private Key uploaded;
    private boolean nonempty;

    /** Immutable render input; shade values are compared by their raw bits. */
    static final class Key {
        private final long frame;
        private final net.minecraft.core.BlockPos anchor;
        private final Material material;
        private final int[] shades;

        Key(long frame, net.minecraft.core.BlockPos anchor, Material material, float[] shades) {
            this.frame = frame;
            this.anchor = anchor.immutable();
            this.material = material;
            this.shades = new int[shades.length];
            // Raw bits make the comparison exact: 0.0 and -0.0 differ, while identical NaN bit
            // patterns match.
            for (int i = 0; i < shades.length; i++) this.shades[i] = Float.floatToRawIntBits(shades[i]);
        }

        boolean same(Key other) {
            return other != null && frame == other.frame && anchor.equals(other.anchor)
                && material.same(other.material) && Arrays.equals(shades, other.shades);
        }
    }

    T prepare(Key key, Supplier<T> create, Function<T, Boolean> upload) {
        if (!key.same(uploaded)) {
            // The previous key is cleared before uploading, so if create or upload throws,
            // uploaded stays null and the next call retries.
            invalidate();
            if (resource == null) resource = create.get();
            boolean ready = upload.apply(resource);
            nonempty = ready;
            uploaded = key;
        }
        // An empty upload keeps the resource alive but yields null.
        return nonempty ? resource : null;
    }

    void invalidate() {
        uploaded = null;
        nonempty = false;
    }

    @Override
    public void close() {
        invalidate();
        T old = resource;
        // The field is cleared before closing, so a failing close cannot leave the resource in
        // place for reuse.
        resource = null;
        if (old == null) return;
        try {
            old.close();
        } catch (Exception e) {
            // Checked close failures are rethrown unchecked, with the cause kept.
            throw new IllegalStateException("碎地帧内缓冲释放失败", e);
        }
    }
}
