// Stand-in for NeoForge's LivingExperienceDropEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int originalExperience) {
        super(entity);
        this.droppedExperience = originalExperience;
    }

    /**
     * The value set here is read back by nothing in this stub, unlike NeoForge, which returns it
     * from getDroppedExperience.
     */
    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
