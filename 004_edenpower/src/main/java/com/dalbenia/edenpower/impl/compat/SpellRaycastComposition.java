/*
 * Registers itself through install as the RaycastGeometry strategy. On each call it checks
 * SoulHomecomingSable.enabled() to choose between Sable-aware clipping and plain level clipping.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.impl.combat.targeting.RaycastGeometry;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellRaycastComposition implements RaycastGeometry.Strategy {
    private SpellRaycastComposition() {
    }

    public static void install() {
        RaycastGeometry.install(new SpellRaycastComposition());
    }

    @Override
    public SpellRaycast.Contact clip(Level level, ClipContext context, float partial) {
        if (SoulHomecomingSable.enabled()) return SpellRaycastSableBridge.clip(level, context, partial);
        // On the plain path, the world location is the hit location itself.
        var hit = level.clip(context);
        return new SpellRaycast.Contact(hit, hit.getLocation());
    }

    @Override
    public Vec3 worldLocation(Level level, HitResult hit) {
        return SoulHomecomingSable.enabled() ? SpellRaycastSableBridge.worldLocation(level, hit) : hit.getLocation();
    }
}
