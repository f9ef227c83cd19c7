// Stand-in for Minecraft's DirectionProperty: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, Direction... values) {
        super(name, Direction.class, List.of(values));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }
}
