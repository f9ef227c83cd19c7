// Stand-in for Minecraft's AttributeMap: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/**
 * The attributes an entity has: one instance per attribute its type was given. Keyed by the
 * attribute itself, so a mod's DeferredHolder and the registry's holder find the same instance.
 */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(Collection<Holder<Attribute>> attributes) {
        for (Holder<Attribute> a : attributes) instances.put(a.value(), new AttributeInstance(a, i -> { }));
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute.value());
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return i.getValue();
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }
}
