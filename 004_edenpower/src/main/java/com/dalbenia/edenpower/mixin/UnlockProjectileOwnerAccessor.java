/*
 * A mixin accessor that reads the owner UUID stored on a projectile, which may be null.
 */
package com.dalbenia.edenpower.mixin;

import java.util.UUID;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a projectile's owner UUID. */
@Mixin(Projectile.class)
public interface UnlockProjectileOwnerAccessor {
	@Accessor("ownerUUID")
	UUID edenPower$ownerUUID();
}
