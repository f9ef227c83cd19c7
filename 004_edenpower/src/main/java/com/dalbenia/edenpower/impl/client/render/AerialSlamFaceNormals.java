/*
 * Caches the six cube-face normals after transforming them by a frame matrix, computing each face
 * lazily on its first request after invalidate.
 */
package com.dalbenia.edenpower.impl.client.render;

/** Reuses one normal per cube face. */
final class AerialSlamFaceNormals {
    private final org.joml.Vector3f[] normals = new org.joml.Vector3f[6];
    /**
     * Bit i set means normals[i] already holds the transformed normal, so get ignores its frame
     * argument for that face until invalidate clears every bit.
     */
    private int prepared;

    AerialSlamFaceNormals() {
        for (int i = 0; i < normals.length; i++) normals[i] = new org.joml.Vector3f();
    }

    void invalidate() {
        prepared = 0;
    }

    org.joml.Vector3f get(org.joml.Matrix4f frame, net.minecraft.core.Direction direction) {
        int index = direction.ordinal();
        int bit = 1 << index;
        org.joml.Vector3f normal = normals[index];
        if ((prepared & bit) == 0) {
            frame.transformDirection(normal.set(direction.getStepX(), direction.getStepY(), direction.getStepZ())).normalize();
            prepared |= bit;
        }
        return normal;
    }
}
