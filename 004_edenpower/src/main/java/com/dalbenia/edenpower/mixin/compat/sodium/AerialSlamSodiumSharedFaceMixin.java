/*
 * Hooks Sodium's BlockOcclusionCache.shouldDrawSide at HEAD. When AerialSlamSharedFace.dynamic
 * reports the face, the method returns false without running Sodium's own occlusion test;
 * otherwise Sodium's result stands.
 */
package com.dalbenia.edenpower.mixin.compat.sodium;

import com.dalbenia.edenpower.impl.util.AerialSlamSharedFace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips drawing sides that AerialSlamSharedFace reports as dynamic shared faces. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockOcclusionCache",
        remap = false)
public abstract class AerialSlamSodiumSharedFaceMixin {
    @Inject(method = "shouldDrawSide", at = @At("HEAD"), cancellable = true, require = 1)
    private void edenpower$sharedIceFace(BlockState state, BlockGetter view, BlockPos pos,
                                           Direction direction,
                                           CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces false; it never forces a face to be drawn, so faces Sodium already
        // culls stay culled.
        if (AerialSlamSharedFace.dynamic(state, view, pos, direction)) cir.setReturnValue(false);
    }
}
