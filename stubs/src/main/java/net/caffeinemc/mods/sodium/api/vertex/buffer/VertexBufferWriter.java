// Stand-in for Sodium's VertexBufferWriter: only the members this project calls.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

/** A vertex sink that takes whole batches of packed vertices from memory. */
public interface VertexBufferWriter {
    void push(MemoryStack stack, long pointer, int count, VertexFormat format);

    default boolean canUseIntrinsics() {
        return true;
    }
}
