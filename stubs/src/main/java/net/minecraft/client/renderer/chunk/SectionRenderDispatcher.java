// Stand-in for Minecraft's SectionRenderDispatcher: only the members this project calls.
// Nothing is compiled or uploaded.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class SectionRenderDispatcher {
    public Vec3 getCameraPosition() {
        // Fixed at zero here; Minecraft returns the camera position it was last given.
        return Vec3.ZERO;
    }

    public void rebuildSectionSync(RenderSection section, RenderRegionCache regions) {
        section.compiled = new CompiledSection();
    }

    public void uploadAllPendingUploads() {
    }

    public class RenderSection {
        private final BlockPos origin;
        private CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public CompiledSection getCompiled() { return compiled; }
        public BlockPos getOrigin() { return origin; }
        public boolean hasAllNeighbors() { return true; }
        public void setDirty(boolean playerChanged) { dirty = true; }
        public void setNotDirty() { dirty = false; }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
