/*
 * Hooks the return of each SimpleRegionStorage.write, so that the storage, the written tag and the
 * future the write returned all reach ContainmentSaveScope.submitted, which decides what to do
 * with them.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.persistence.ContainmentSaveScope;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands each chunk write to the containment save scope open on this thread. */
@Mixin(SimpleRegionStorage.class)
public abstract class ContainmentChunkWriteMixin {
    /**
     * RETURN is needed because the future exists only once write has built it.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void edenpower$submitted(ChunkPos pos, CompoundTag tag, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // The double cast lets the mixin class refer to itself as its target type.
        ContainmentSaveScope.submitted((SimpleRegionStorage) (Object) this, tag, cir.getReturnValue());
    }
}
