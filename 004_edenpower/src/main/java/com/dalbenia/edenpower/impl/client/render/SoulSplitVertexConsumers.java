/*
 * Hands out the consumers used to record or discard geometry. When the sodium mod is loaded it
 * picks Sodium-aware versions instead. discard returns one shared consumer that ignores every
 * call, and recorder builds a fresh SoulSplitMesh.Recorder, capped at 8192 vertices unless a limit
 * is given. Each call picks between the two sets of consumers according to one flag read when the
 * class loads.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.compat.SodiumSoulSplitRecorder;

import net.neoforged.fml.ModList;

/**
 * 录制与丢弃用的顶点消费者。装有 Sodium 时换成也接收其批量写入的版本，否则批量顶点会绕过录制。
 */
public final class SoulSplitVertexConsumers {
    /**
     * Read once when the class loads, so the choice holds for the rest of the session.
     */
    private static final boolean SODIUM = ModList.get().isLoaded("sodium");
    /**
     * 8192 vertices is 2048 quads.
     */
    private static final int DEFAULT_VERTEX_LIMIT = 8192;
    /**
     * It keeps no state, so one instance serves every caller.
     */
    private static final VertexConsumer VANILLA_DISCARD = new VanillaDiscard();

    private SoulSplitVertexConsumers() {
    }

    public static VertexConsumer discard() {
        return SODIUM ? Sodium.DISCARD : VANILLA_DISCARD;
    }

    public static SoulSplitMesh.Recorder recorder() {
        return recorder(DEFAULT_VERTEX_LIMIT);
    }

    public static SoulSplitMesh.Recorder recorder(int vertexLimit) {
        // Both branches return a Recorder, so callers need not know which one they get.
        return SODIUM ? Sodium.recorder(vertexLimit) : new SoulSplitMesh.Recorder(vertexLimit);
    }

    /** Only loaded when Sodium is, so its classes are never touched without it. */
    private static final class Sodium {
        static final VertexConsumer DISCARD = SodiumSoulSplitRecorder.DISCARD;

        static SoulSplitMesh.Recorder recorder(int vertexLimit) {
            return new SodiumSoulSplitRecorder(vertexLimit);
        }
    }

    /** Accepts every vertex and keeps nothing. */
    public static class VanillaDiscard implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
