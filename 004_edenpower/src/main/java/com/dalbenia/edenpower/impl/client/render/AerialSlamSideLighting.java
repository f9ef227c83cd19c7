/*
 * Picks, from one block's baked quads, the east, west, north and south quads that cover a whole
 * unit face on a side the neighbour hides. It returns a Plan that maps each picked quad back to
 * its position in the input list, and Plan.apply writes one light sample per picked quad into an
 * array indexed by those positions. A mismatch with the moving snapshot or the live level, a block
 * entity, a dynamic shape or a non-full collision box gives the shared empty plan instead.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.AerialSlamTerrainSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** 与静态方块四面图完全覆盖的完整侧面，才能安全借用当前方块亮度。 */
final class AerialSlamSideLighting {
    /**
     * indices[i] is the position of quads.get(i) in the list given to prepare, so exposed must use
     * that indexing, and surface must hold one sample per picked quad in the same order.
     */
    record Plan(List<BakedQuad> quads, int[] indices) {
        void apply(AerialSlamQuadLighting.Sample[] exposed,
                AerialSlamQuadLighting.Sample[] surface) {
            if (surface.length != indices.length) {
                throw new IllegalArgumentException("侧面光照数量不一致");
            }
            for (int i = 0; i < indices.length; i++) {
                exposed[indices[i]] = surface[i];
            }
        }
    }

    /**
     * One plan is shared by every rejection; its apply accepts only an empty surface array and
     * changes nothing.
     */
    private static final Plan EMPTY = new Plan(List.of(), new int[0]);

    private AerialSlamSideLighting() {
    }

    static Plan prepare(BlockAndTintGetter level, AerialSlamTerrainSnapshot moving, BlockState state,
            BlockPos pos, List<BakedQuad> quads) {
        // A position missing from the moving snapshot yields null, which fails the equality and
        // returns EMPTY.
        if (quads.isEmpty() || !state.equals(moving.states().get(pos.asLong()))
                || !state.equals(level.getBlockState(pos)) || state.hasBlockEntity()
                || state.getBlock().hasDynamicShape() || !state.isCollisionShapeFullBlock(level, pos)) {
            return EMPTY;
        }

        ArrayList<BakedQuad> selected = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        int checked = 0;
        int buried = 0;
        for (int i = 0; i < quads.size(); i++) {
            BakedQuad quad = quads.get(i);
            Direction side = quad.getDirection();
            if (!fullSide(quad)) {
                continue;
            }
            // There is one bit per Direction, so two full north quads cause only one
            // shouldRenderFace call.
            int bit = 1 << side.ordinal();
            if ((checked & bit) == 0) {
                checked |= bit;
                // 每个方向只判断一次该面是否被相邻方块遮住。
                if (!Block.shouldRenderFace(state, level, pos, side, pos.relative(side))) {
                    buried |= bit;
                }
            }
            if ((buried & bit) != 0) {
                selected.add(quad);
                indices.add(i);
            }
        }
        if (selected.isEmpty()) {
            return EMPTY;
        }
        return new Plan(List.copyOf(selected), indices.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Reads the first three ints of each of the four vertices as float x, y, z. Every vertex must
     * lie on the face plane within 1e-4, and its other horizontal coordinate and its y must each
     * be 0 or 1.
     */
    private static boolean fullSide(BakedQuad quad) {
        Direction side = quad.getDirection();
        if (side.getAxis() == Direction.Axis.Y) {
            return false;
        }
        int[] vertices = quad.getVertices();
        if (vertices.length % 4 != 0 || vertices.length / 4 < 3) {
            return false;
        }
        int stride = vertices.length / 4;
        int normal = side.getAxis() == Direction.Axis.X ? 0 : 2;
        // 东西面法线是 X，南北面法线是 Z；切向取另一水平轴。
        int tangent = normal == 0 ? 2 : 0;
        float plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0f : 0.0f;
        int corners = 0;
        for (int i = 0; i < 4; i++) {
            int start = i * stride;
            float n = Float.intBitsToFloat(vertices[start + normal]);
            int u = endpoint(Float.intBitsToFloat(vertices[start + tangent]));
            int v = endpoint(Float.intBitsToFloat(vertices[start + 1]));
            if (!Float.isFinite(n) || Math.abs(n - plane) > 1.0e-4f || u < 0 || v < 0) {
                return false;
            }
            // The corner bit is u + 2v, so the four corners set bits 0 to 3; a repeated corner
            // leaves a bit clear and the test fails.
            corners |= 1 << (u + 2 * v);
        }
        return corners == 0b1111;
    }

    /**
     * For example, 0.00005 maps to 0, 0.99995 maps to 1, and 0.5 or NaN maps to -1.
     */
    private static int endpoint(float value) {
        if (!Float.isFinite(value)) {
            return -1;
        }
        if (Math.abs(value) <= 1.0e-4f) {
            return 0;
        }
        return Math.abs(value - 1.0f) <= 1.0e-4f ? 1 : -1;
    }
}
