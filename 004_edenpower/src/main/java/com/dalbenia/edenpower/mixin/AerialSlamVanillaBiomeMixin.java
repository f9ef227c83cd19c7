/*
 * Drops AerialSlamVanillaPrebuild data for a chunk column whenever the client replaces that
 * chunk's biomes.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.AerialSlamVanillaPrebuild;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientChunkCache.class)
public abstract class AerialSlamVanillaBiomeMixin {
    @Inject(method = "replaceBiomes", at = @At("HEAD"))
    private void edenpower$biomes(int x, int z, FriendlyByteBuf data, CallbackInfo ci) {
        // Runs at HEAD, so the prebuild for chunk x, z is invalidated before the new biome data is
        // read into the chunk.
        AerialSlamVanillaPrebuild.invalidateChunk(x, z);
    }
}
