// Stand-in for Minecraft's RandomizableContainer: only the members this project calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public interface RandomizableContainer extends Container {
    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> lootTable);

    Level getLevel();

    BlockPos getBlockPos();

    /** Fills the container once from its loot table (the table is cleared first), into the first empty slots. */
    default void unpackLootTable(Player player) {
        ResourceKey<LootTable> key = getLootTable();
        if (key == null || !(getLevel() instanceof ServerLevel level) || level.getServer() == null) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        setLootTable(null);
        LootParams.Builder params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(getBlockPos()));
        if (player != null) params.withParameter(LootContextParams.THIS_ENTITY, player);
        int slot = 0;
        // Loot items go into the first empty slots in order, and any that do not fit are dropped,
        // in this stub; the game's LootTable.fill spreads them over random empty slots and uses
        // the container's loot seed.
        for (ItemStack stack : table.getRandomItems(params.create(LootContextParamSets.CHEST))) {
            while (slot < getContainerSize() && !getItem(slot).isEmpty()) slot++;
            if (slot >= getContainerSize()) break;
            setItem(slot, stack);
        }
    }
}
