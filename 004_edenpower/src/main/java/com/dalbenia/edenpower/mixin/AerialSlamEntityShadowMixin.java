/*
 * Cancels the vanilla entity ground shadow on a block when the current terrain snapshot shows that
 * block as a different state than the chunk actually holds. Positions that the snapshot does not
 * cover keep vanilla shadow rendering unchanged.
 */
package com.dalbenia.edenpower.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainMask;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class AerialSlamEntityShadowMixin {
    @Inject(method = "renderBlockShadow", at = @At("HEAD"), cancellable = true)
    private static void edenpower$skipOldGroundShadow(PoseStack.Pose pose, VertexConsumer out, ChunkAccess chunk,
                                                      LevelReader level, BlockPos pos, double x, double y,
                                                      double z, float opacity, float radius, CallbackInfo ci) {
        // The shadow lies on the block below pos, so that support position is the one checked
        // against the snapshot.
        BlockPos support = pos.below();
        AerialSlamTerrainSnapshot snapshot = AerialSlamTerrainMask.snapshot();
        if (!snapshot.contains(support)) return;
        BlockState original = chunk.getBlockState(support);
        // This is a reference comparison that relies on blockState handing back the given original
        // when it leaves a block alone. Any other returned instance means the snapshot replaces
        // this block, and the shadow is skipped.
        if (snapshot.blockState(support.getX(), support.getY(), support.getZ(), original) != original) ci.cancel();
    }
}
