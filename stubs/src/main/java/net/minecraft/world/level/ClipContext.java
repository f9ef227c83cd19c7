// Stand-in for Minecraft's ClipContext: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        // The entity is ignored, and the collision context is then ignored too; Minecraft builds
        // one from a non-null entity for its shape checks.
        this(from, to, block, fluid, CollisionContext.empty());
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collision) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether a ray under this context stops in a block of the given state. */
    public boolean hits(BlockState state) {
        boolean solid = block == Block.OUTLINE ? !state.isAir() : state.blocksMotion();
        return solid || fluid == Fluid.ANY && !state.getFluidState().isEmpty()
                || fluid == Fluid.SOURCE_ONLY && state.getFluidState().isSource();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
