// Stand-in for Minecraft's ReloadableServerRegistries: only the members this project calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();

        /** The data packs' loot tables; an id without one has the empty table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }
    }
}
