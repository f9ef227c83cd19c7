package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Distance and frustum culling for one effect piece, as a cube around its centre. */
final class EffectVisibility {
    private EffectVisibility() {}

    static boolean isVisible(Vec3 camera, Frustum frustum, double maxDistanceSq, Vec3 center, double halfExtent) {
        if (camera.distanceToSqr(center) > maxDistanceSq) return false;
        // A null frustum skips culling, as in RadiantOrbEffect.
        return frustum == null || frustum.isVisible(new AABB(center.x - halfExtent, center.y - halfExtent, center.z - halfExtent,
                center.x + halfExtent, center.y + halfExtent, center.z + halfExtent));
    }
}
