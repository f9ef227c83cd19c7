// Stand-in for NeoForge's ProjectileImpactEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    public ProjectileImpactEvent(Projectile projectile) {
        super(projectile);
    }
}
