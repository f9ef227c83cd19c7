// Stand-in for NeoForge's EntityAttributeModificationEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lets mods add attributes to entity types; the host applies the map it passed in. */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, Set<Holder<Attribute>>> attributes;

    /** @param attributes the attributes each type has so far; the event adds to it */
    public EntityAttributeModificationEvent(Map<EntityType<?>, Set<Holder<Attribute>>> attributes) {
        this.attributes = attributes;
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        return attributes.getOrDefault(type, Set.of()).contains(attribute);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        attributes.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(attribute);
    }
}
