// Stand-in for NeoForge's ItemEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class ItemEvent extends EntityEvent {
    private final ItemEntity entityItem;

    protected ItemEvent(ItemEntity entityItem) {
        super(entityItem);
        this.entityItem = entityItem;
    }

    @Override
    public ItemEntity getEntity() {
        return entityItem;
    }
}
