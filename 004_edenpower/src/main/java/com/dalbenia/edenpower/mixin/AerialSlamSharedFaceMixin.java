/*
 * Lets AerialSlamSharedFace veto face drawing before vanilla culling runs. When the helper answers
 * true for a block, position and direction, the face is reported as not rendered.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.util.AerialSlamSharedFace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
public abstract class AerialSlamSharedFaceMixin {
    @Inject(method = "shouldRenderFace", at = @At("HEAD"), cancellable = true)
    private static void edenpower$sharedIceFace(BlockState state, BlockGetter view, BlockPos pos,
                                                Direction direction, BlockPos neighbor,
                                                CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer changes the result; otherwise vanilla's own neighbour test runs. The
        // neighbor argument is not passed on, because the helper works from pos and direction.
        if (AerialSlamSharedFace.dynamic(state, view, pos, direction)) cir.setReturnValue(false);
    }
}
