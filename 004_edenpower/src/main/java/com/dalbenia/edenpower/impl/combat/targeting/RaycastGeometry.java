package com.dalbenia.edenpower.impl.combat.targeting;

import com.dalbenia.edenpower.impl.compat.SpellRaycast;

import java.util.Objects;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Replaceable strategy for spell block raycasts and hit coordinates. The default uses {@link Level#clip} and
 * the hit location as-is; a different strategy can be installed once.
 */
public final class RaycastGeometry {

    /**
     * The field is volatile, so threads calling strategy() see an installed replacement without
     * locking. The default strategy ignores partialTick.
     */
    private static volatile Strategy strategy = new Strategy() {
        @Override
        public SpellRaycast.Contact clip(final Level level, final ClipContext context, final float partialTick) {
            final BlockHitResult hit = level.clip(context);
            return new SpellRaycast.Contact(hit, hit.getLocation());
        }

        @Override
        public Vec3 worldLocation(final Level level, final HitResult hit) {
            return hit.getLocation();
        }
    };

    private static boolean installed;

    private RaycastGeometry() {
    }

    public static synchronized void install(final Strategy value) {
        Objects.requireNonNull(value);
        // Only one install is allowed, and a second throws IllegalStateException. A null strategy
        // is rejected before any state changes.
        if (installed) {
            throw new IllegalStateException("射线坐标策略不能重复装配");
        }
        strategy = value;
        installed = true;
    }

    /** Block raycast and hit-location mapping. */
    public interface Strategy {
        SpellRaycast.Contact clip(Level level, ClipContext context, float partialTick);

        Vec3 worldLocation(Level level, HitResult hit);
    }

    public static Strategy strategy() {
        return strategy;
    }
}
