// Stand-in for Minecraft's Tool component: only the members this project calls.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.blocks().test(state) && rule.speed().isPresent()) return rule.speed().get();
        }
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.blocks().test(state) && rule.correctForDrops().isPresent()) return rule.correctForDrops().get();
        }
        return false;
    }

    /**
     * Rules test a state predicate; Minecraft's rules match a block set or tag.
     */
    public record Rule(Predicate<BlockState> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
    }
}
