// Stand-in for NeoForge's PartEntity: only the members this project calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One part of a multipart entity (like the ender dragon's). */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
