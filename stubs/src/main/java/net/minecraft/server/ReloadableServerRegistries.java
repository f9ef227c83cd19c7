// Stand-in for Minecraft's ReloadableServerRegistries: only the members this project calls.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        /** No loot table data is loaded, so every id has the empty table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return LootTable.EMPTY;
        }
    }
}
