// Stand-in for Minecraft's Pig: only the members this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Saddleable;

public class Pig extends Animal implements Saddleable {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isSaddled() {
        return false;
    }
}
