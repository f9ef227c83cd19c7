// Stand-in for Minecraft's Parrot: only the members this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.TamableAnimal;

public class Parrot extends TamableAnimal implements FlyingAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
    public float flap, flapSpeed, oFlapSpeed, oFlap;

    @Override
    public boolean isFlying() {
        return !onGround();
    }
}
