/*
 * Overlays the aerial-slam terrain mask on Sodium's LevelSlice. Each copyData stores a snapshot of
 * the mask, passed through AerialSlamTerrainBuildScope, in this slice, and reset sets it back to
 * EMPTY. In between, getBlockState and both brightness queries consult that snapshot. The same
 * snapshot is exposed through AerialSlamTerrainView, so other code can read the mask this slice
 * was filled with.
 */
package com.dalbenia.edenpower.mixin.compat.sodium;

import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainBuildScope;
import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainMask;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class AerialSlamSodiumBlockMixin implements AerialSlamTerrainView {
    /**
     * Per-slice snapshot, initialised to EMPTY so the field is never null, even before the first
     * copyData.
     */
    @Unique private AerialSlamTerrainSnapshot edenpower$terrain =
            AerialSlamTerrainSnapshot.EMPTY;

    /**
     * Re-captured every time the slice is filled, so a reused slice takes the mask as it stands
     * for the new fill rather than an earlier one.
     */
    @Inject(method = "copyData", at = @At("HEAD"), require = 1)
    private void edenpower$captureTerrain(CallbackInfo ci) {
        edenpower$terrain = AerialSlamTerrainBuildScope.snapshot(AerialSlamTerrainMask.snapshot());
    }

    /**
     * Cleared at RETURN, after Sodium's own reset, so a released slice holds no mask data.
     */
    @Inject(method = "reset", at = @At("RETURN"), require = 1)
    private void edenpower$releaseTerrain(CallbackInfo ci) {
        edenpower$terrain = AerialSlamTerrainSnapshot.EMPTY;
    }

    @Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void edenpower$fracturedGround(int x, int y, int z,
                                           CallbackInfoReturnable<BlockState> cir) {
        BlockState original = cir.getReturnValue();
        // The snapshot receives the original state and returns either that same object or a
        // replacement.
        BlockState visible = edenpower$terrain.blockState(x, y, z, original);
        // This is an identity comparison: the return value changes only when the snapshot returns
        // a different object.
        if (visible != original) cir.setReturnValue(visible);
    }

    @Inject(method = "getBrightness", at = @At("HEAD"), cancellable = true, require = 1)
    private void edenpower$surfaceLight(LightLayer layer, BlockPos pos,
                                        CallbackInfoReturnable<Integer> cir) {
        // Positions outside the snapshot keep Sodium's own light value untouched.
        if (!edenpower$terrain.contains(pos)) return;
        BlockAndTintGetter view = (BlockAndTintGetter) this;
        // lightProbe picks the position whose light is used, from pos and the block state the
        // slice reports there. If it returns pos itself, the original method runs; otherwise the
        // nested call re-enters this hook with sample.
        BlockPos sample = edenpower$terrain.lightProbe(pos, view.getBlockState(pos));
        if (!sample.equals(pos)) cir.setReturnValue(view.getBrightness(layer, sample));
    }

    @Inject(method = "getRawBrightness", at = @At("HEAD"), cancellable = true, require = 1)
    private void edenpower$surfaceRawLight(BlockPos pos, int darkness,
                                           CallbackInfoReturnable<Integer> cir) {
        // Same redirection as getBrightness, applied to raw brightness; darkness is passed through
        // unchanged.
        if (!edenpower$terrain.contains(pos)) return;
        BlockAndTintGetter view = (BlockAndTintGetter) this;
        BlockPos sample = edenpower$terrain.lightProbe(pos, view.getBlockState(pos));
        if (!sample.equals(pos)) cir.setReturnValue(view.getRawBrightness(sample, darkness));
    }

    @Override
    public AerialSlamTerrainSnapshot edenpower$fractureSnapshot() {
        // Returns the snapshot stored by the latest copyData, or EMPTY after reset.
        return edenpower$terrain;
    }
}
