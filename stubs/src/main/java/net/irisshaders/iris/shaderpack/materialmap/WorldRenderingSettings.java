// Stand-in for Iris's WorldRenderingSettings: only the members this project calls.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

/** What the loaded shader pack asks of world rendering; without a pack, nothing. */
public final class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;
    private boolean separateAo;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public boolean shouldUseSeparateAo() {
        return separateAo;
    }
}
