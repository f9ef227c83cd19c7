/*
 * Block raycasts for spells go through whatever RaycastGeometry strategy is installed. Contact
 * pairs the raw block hit with a world-space point that callers should use instead of the raw
 * location.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.impl.combat.targeting.RaycastGeometry;

import java.util.function.UnaryOperator;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellRaycast {
    private SpellRaycast() {
    }

    public record Contact(BlockHitResult raw, Vec3 point) {
        /**
         * Returns the converted point, not raw.getLocation(), which may be in sub-level space.
         */
        public Vec3 getLocation() {
            return point;
        }

        public HitResult.Type getType() {
            return raw.getType();
        }
    }

    public static Contact clip(Level level, ClipContext context) {
        // A partial of -1 means no render interpolation.
        return clip(level, context, -1.0F);
    }

    public static Contact clip(Level level, ClipContext context, float partial) {
        return RaycastGeometry.strategy().clip(level, context, partial);
    }

    public static Vec3 worldLocation(Level level, HitResult hit) {
        return RaycastGeometry.strategy().worldLocation(level, hit);
    }

    static Vec3 blockLocation(HitResult hit, UnaryOperator<Vec3> toWorld) {
        // Only BLOCK hits are converted. Misses and other hits keep their location.
        return hit.getType() == HitResult.Type.BLOCK ? toWorld.apply(hit.getLocation()) : hit.getLocation();
    }
}
