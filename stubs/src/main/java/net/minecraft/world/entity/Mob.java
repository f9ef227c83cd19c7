// Stand-in for Minecraft's Mob: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.moveControl = new MoveControl(this);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    /** No leads are tied here. */
    public boolean isLeashed() {
        // Always false in this stub, unlike Minecraft's Mob, which reports true while a lead holds
        // it.
        return false;
    }

    public boolean isSpawnCancelled() {
        return false;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return !isNoAi() && !getPassengers().isEmpty() && getPassengers().getFirst() instanceof Mob rider ? rider : null;
    }
}
