// Stand-in for Minecraft's AgeableMob: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void tick() {
        super.tick();
        // This stub counts age in tick whatever the state; the game counts it in aiStep, on the
        // server only and only while alive.
        if (age < 0) age++;
        else if (age > 0) age--;
    }
}
