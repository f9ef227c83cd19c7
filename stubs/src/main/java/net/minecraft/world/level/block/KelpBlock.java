// Stand-in for Minecraft's KelpBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class KelpBlock extends Block implements LiquidBlockContainer {
    public KelpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
