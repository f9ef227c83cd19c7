// Stand-in for Minecraft's Bat: only the members this project calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Mob;

public class Bat extends Mob {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }
    public final AnimationState flyAnimationState = new AnimationState(), restAnimationState = new AnimationState();
    /**
     * A plain field, not synched entity data as in Minecraft's Bat.
     */
    private boolean resting;

    public boolean isResting() { return resting; }
    public void setResting(boolean v) { resting = v; }
}
