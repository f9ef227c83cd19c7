// Stand-in for Minecraft's LevelLightEngine: sky light is full above the highest opaque block of a column,
// block light is the emission of the block at the position.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final BlockGetter level;

    public LevelLightEngine(BlockGetter level) {
        this.level = level;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? this::sky : level::getLightEmission;
    }

    private int sky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < level.getMaxBuildHeight(); y++) {
            if (level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).canOcclude()) return 0;
        }
        return 15;
    }

    public int getRawBrightness(BlockPos pos, int darkness) {
        return Math.max(sky(pos) - darkness, level.getLightEmission(pos));
    }

    public interface LayerLightEventListener {
        int getLightValue(BlockPos pos);
    }
}
