// Stand-in for Minecraft's Frustum: only the members this project calls.
// With no camera projection to cull against, every box counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
