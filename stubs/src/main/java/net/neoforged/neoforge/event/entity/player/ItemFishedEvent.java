// Stand-in for NeoForge's ItemFishedEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;

    public ItemFishedEvent(Player fisher, List<ItemStack> drops) {
        super(fisher);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
