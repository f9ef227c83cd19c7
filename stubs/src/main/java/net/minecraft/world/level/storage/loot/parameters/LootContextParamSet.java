// Stand-in for Minecraft's LootContextParamSet: only the members this project calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required) {
}
