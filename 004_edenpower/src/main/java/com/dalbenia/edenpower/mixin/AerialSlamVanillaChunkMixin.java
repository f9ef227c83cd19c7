/*
 * Invalidates AerialSlamVanillaPrebuild data for a chunk column both when the client level reports
 * it loaded and when it unloads it, keyed by chunk x and z.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaPrebuild;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class AerialSlamVanillaChunkMixin {
    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void edenpower$loaded(ChunkPos pos, CallbackInfo ci) {
        // Anything prebuilt earlier for these coordinates is cleared once the loaded chunk's
        // contents arrive.
        AerialSlamVanillaPrebuild.invalidateChunk(pos.x, pos.z);
    }

    @Inject(method = "unload", at = @At("HEAD"))
    private void edenpower$unloaded(LevelChunk chunk, CallbackInfo ci) {
        ChunkPos pos = chunk.getPos();
        // The position is read from the chunk at HEAD, before vanilla's unload runs.
        AerialSlamVanillaPrebuild.invalidateChunk(pos.x, pos.z);
    }
}
