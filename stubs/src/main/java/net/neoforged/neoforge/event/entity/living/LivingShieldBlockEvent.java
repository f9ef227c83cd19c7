// Stand-in for NeoForge's LivingShieldBlockEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageContainer container;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container) {
        super(blocker);
        this.container = container;
    }

    public DamageContainer getDamageContainer() {
        return container;
    }

    public DamageSource getDamageSource() {
        return container.getSource();
    }
}
