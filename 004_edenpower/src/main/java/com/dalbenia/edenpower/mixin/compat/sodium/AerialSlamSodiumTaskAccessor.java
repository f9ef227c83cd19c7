package com.dalbenia.edenpower.mixin.compat.sodium;

import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the render context a Sodium meshing task was created with. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", remap = false)
public interface AerialSlamSodiumTaskAccessor {
    @Accessor("renderContext")
    ChunkRenderContext edenpower$renderContext();
}
