// Stand-in for Minecraft's Property: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Properties compare by identity here, while Minecraft's Property is equal by name and value
 * class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return type;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return name;
    }
}
