// Stand-in for Minecraft's AttributeMap: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes an entity has: one instance per attribute its type was given. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(Collection<Holder<Attribute>> attributes) {
        for (Holder<Attribute> a : attributes) instances.put(a, new AttributeInstance(a, i -> { }));
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return i.getValue();
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }
}
