/*
 * Makes RenderChunkRegion, the block view used while compiling a render section, read through an
 * AerialSlamTerrainSnapshot fixed when the region is constructed. Block state reads return the
 * snapshot's state wherever it overrides a position. Light reads on covered positions sample a
 * probe position that the snapshot chooses. The region also implements AerialSlamTerrainView, so
 * other code can fetch the exact snapshot the mesh was built from.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainBuildScope;
import com.dalbenia.edenpower.impl.client.render.AerialSlamTerrainMask;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;
import com.dalbenia.edenpower.impl.util.AerialSlamTerrainView;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 区块编译区域在构造时捕获地形快照，
 * 方块状态与光照读取都经过这份快照。
 */
@Mixin(RenderChunkRegion.class)
public abstract class AerialSlamTerrainMixin implements BlockAndTintGetter, AerialSlamTerrainView {
    /**
     * Returns the same instance that getBlockState and the light methods use, so callers see the
     * terrain this region actually meshed.
     */
    @Override
    public AerialSlamTerrainSnapshot edenpower$fractureSnapshot() {
        return edenpower$terrain;
    }

    /**
     * Starts as EMPTY and is replaced by the constructor's RETURN hook; nothing else in this class
     * reassigns it.
     */
    @Unique
    private AerialSlamTerrainSnapshot edenpower$terrain = AerialSlamTerrainSnapshot.EMPTY;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void edenpower$captureTerrain(CallbackInfo ci) {
        // Taken once per region, from the mask's snapshot passed through
        // AerialSlamTerrainBuildScope. Later mask changes therefore do not alter a region already
        // being built.
        edenpower$terrain = AerialSlamTerrainBuildScope.snapshot(AerialSlamTerrainMask.snapshot());
    }

    @Inject(method = "getBlockState", at = @At("RETURN"), cancellable = true)
    private void edenpower$fracturedGround(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState original = cir.getReturnValue();
        // The original state is passed in as the fallback, and only a different returned instance
        // replaces vanilla's answer.
        BlockState visible = edenpower$terrain.blockState(pos.getX(), pos.getY(), pos.getZ(), original);
        if (visible != original) {
            cir.setReturnValue(visible);
        }
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Inside the snapshot, getBlockState is the overridden one, so the probe is chosen from
        // the visible state rather than the real block. Outside it, pos itself is sampled.
        BlockPos sample = edenpower$terrain.contains(pos) ? edenpower$terrain.lightProbe(pos, getBlockState(pos)) : pos;
        return getLightEngine().getLayerListener(layer).getLightValue(sample);
    }

    /**
     * Applies the same probe rule as getBrightness, but for the combined raw brightness with the
     * darkness reduction applied.
     */
    @Override
    public int getRawBrightness(BlockPos pos, int darkness) {
        BlockPos sample = edenpower$terrain.contains(pos) ? edenpower$terrain.lightProbe(pos, getBlockState(pos)) : pos;
        return getLightEngine().getRawBrightness(sample, darkness);
    }
}
