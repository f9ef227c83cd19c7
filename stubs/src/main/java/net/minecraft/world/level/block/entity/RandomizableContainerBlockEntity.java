// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    protected ResourceKey<LootTable> lootTable;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    /** Containers here carry no lock. */
    public boolean canOpen(Player player) {
        // Minecraft checks the lock against the player's main-hand item.
        return true;
    }

    protected abstract AbstractContainerMenu createMenu(int id, Inventory inventory);

    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Opens without first filling the container from its loot table, as Minecraft does.
        return canOpen(player) ? createMenu(id, inventory) : null;
    }
}
