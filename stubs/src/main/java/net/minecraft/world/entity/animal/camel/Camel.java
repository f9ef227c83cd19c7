// Stand-in for Minecraft's Camel: only the members this project calls.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class Camel extends AbstractHorse {
    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }
    public final AnimationState sitAnimationState = new AnimationState(), sitPoseAnimationState = new AnimationState(),
            sitUpAnimationState = new AnimationState(), idleAnimationState = new AnimationState(), dashAnimationState = new AnimationState();
    /**
     * Never set true here, so isCamelSitting is always false; Minecraft derives it from the
     * pose-change tick.
     */
    private boolean sitting;

    public boolean isCamelSitting() { return sitting; }

    public void standUpInstantly() {
        sitting = false;
        sitPoseAnimationState.stop();
        sitAnimationState.stop();
        sitUpAnimationState.stop();
    }
}
