/*
 * Turns scorch payloads into flat dark decals on the tops of nearby blocks and draws them each
 * frame. add validates a payload and queues it in PENDING. onClientTick turns queued payloads into
 * BuildJobs and spends a budget of ray-cast samples per tick on them; each finished job becomes a
 * Mark in MARKS. collect keeps the marks that are near, still fading and in view, drops supports
 * whose block has changed, and emits camera-relative triangles. All state is static and is wiped
 * whenever the client level differs from lastLevel.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class MinghaiScorchRenderer {
    /**
     * Tiles are drawn 1/256 block above the face they rest on, so they don't sit at the same depth
     * as the block's own top.
     */
    private static final double SURFACE_LIFT = 1 / 256.0;

    /**
     * The state is kept so that sample can drop these tiles once the block at pos is no longer
     * this exact state.
     */
    private record Support(BlockPos pos, BlockState state, List<Tile> tiles) {}

    /**
     * Vertices are x,y,z triples offset from the support's block origin, three per triangle; emit
     * adds the block-to-camera offset. alpha is 0.24 for rim tiles and 0.93 for core tiles.
     */
    private record Tile(float[] vertices, float alpha) {}

    /**
     * born is the payload's impact tick and drives fading and expiry; bounds is the box tested
     * against the frustum.
     */
    private record Mark(Vec3 point, long born, List<Support> supports, AABB bounds,
                        float darkness) {}

    private static final class SupportBuilder {
        final BlockPos pos;
        final BlockState state;
        final List<AABB> faces;
        final List<Tile> tiles = new ArrayList<>();
        /**
         * Counts the grid cells wholly covered by a single collision box that spans the full 1×1
         * block footprint; mergeFlatSupports compares it with the column's cell count.
         */
        int fullCells;

        /** 记下支撑方块及其碰撞箱。 */
        SupportBuilder(ClientLevel level, BlockPos pos, BlockState state) {
            this.pos = pos.immutable();
            this.state = state;
            // Boxes are in block-local coordinates; sampleCell moves them to world space before
            // testing.
            this.faces = state.getCollisionShape(level, pos).toAabbs();
        }

        /** 把一段多边形轮廓剖成三角片，存成一块贴片。 */
        void add(List<MinghaiScorchLogic.Point> region, double y, float alpha) {
            // Fewer than three points has no area, which happens when clipping leaves little or
            // nothing of a polygon.
            if (region.size() < 3) return;
            tiles.add(new Tile(MinghaiScorchLogic.triangles(region, y, pos.getX(), pos.getY(), pos.getZ()), alpha));
        }
    }

    private static final ArrayDeque<Mark> MARKS = new ArrayDeque<>();
    private static final ArrayDeque<MinghaiScorchPayload> PENDING = new ArrayDeque<>();
    /**
     * When the queue is full, add drops the oldest payloads first.
     */
    private static final int MAX_PENDING = 24;
    /**
     * Caps sampleCell calls per tick across all jobs, spreading a large grid over several ticks.
     */
    private static final int CELLS_PER_TICK = 256;
    private static BuildJob building;
    private static ClientLevel lastLevel;

    /** 跨 tick 分摊运算的一次采印任务。 */
    private static final class BuildJob {
        final MinghaiScorchPayload payload;
        final List<MinghaiScorchLogic.GridCell> cells;
        final Map<BlockPos, SupportBuilder> supports = new LinkedHashMap<>();
        /**
         * Keyed by block column: each block holds 4×4 quarter-block cells, so cell indices are
         * divided by 4.
         */
        final Map<Long, Integer> columnCells = new HashMap<>();
        int cursor;

        /** 按载荷的种子和落点展开一幅网格，并统计每根竖列的格数。 */
        BuildJob(MinghaiScorchPayload payload) {
            this.payload = payload;
            this.cells = MinghaiScorchLogic.grid(payload.seed(), payload.point().x,
                    payload.point().z);
            for (MinghaiScorchLogic.GridCell cell : cells) {
                // floorDiv keeps negative cells in the right block: cell -1 maps to block -1,
                // where plain division would give 0.
                columnCells.merge(columnKey(Math.floorDiv(cell.x(), 4), Math.floorDiv(cell.z(), 4)),
                        1, Integer::sum);
            }
        }

        /** 采样下一格；全部采完时返回 true。 */
        boolean step(ClientLevel level) {
            // Needs cursor < cells.size(); onClientTick discards jobs with an empty grid before
            // the first step.
            sampleCell(level, payload.point(), cells.get(cursor++), supports);
            return cursor == cells.size();
        }

        /** 网格全部采完后合并平顶方块，收拢出有贴片的支撑。 */
        List<Support> finish() {
            // Must run after every cell is sampled, since merging depends on the final fullCells
            // counts.
            mergeFlatSupports(supports, columnCells, payload.point(), payload.seed());
            ArrayList<Support> result = new ArrayList<>(supports.size());
            for (SupportBuilder support : supports.values()) {
                if (!support.tiles.isEmpty())
                    result.add(new Support(support.pos, support.state,
                            List.copyOf(support.tiles)));
            }
            return List.copyOf(result);
        }
    }

    /** 压缩一根竖列的横纵坐标。 */
    private static long columnKey(int x, int z) {
        // z is masked so a negative value doesn't sign-extend over the x bits; for example z = -1
        // fills only the low 32 bits.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** 清空所有命印、待建队列和当前任务。 */
    public static void clear() {
        MARKS.clear();
        PENDING.clear();
        building = null;
        lastLevel = null;
    }

    /** 世界切换时清空状态。 */
    private static void bindLevel(ClientLevel level) {
        if (lastLevel != level) {
            clear();
            lastLevel = level;
        }
    }

    /** 收下一道灼痕载荷，排进待建队列。 */
    public static void add(MinghaiScorchPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Payloads for another dimension, or arriving with no level loaded, are ignored.
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        if (lastLevel != level) {
            clear();
            lastLevel = level;
        }
        Vec3 point = payload.point();
        // Rejects non-finite or far-out coordinates and impact points in chunks that aren't
        // loaded.
        if (!Double.isFinite(point.x)
                || !Double.isFinite(point.y)
                || !Double.isFinite(point.z)
                || Math.abs(point.x) > 30_000_000
                || Math.abs(point.z) > 30_000_000
                || !level.hasChunkAt(BlockPos.containing(point))) return;
        long age = level.getGameTime() - payload.impactTime();
        // Accepts impacts from 40 ticks in the future up to 299 ticks old, but onClientTick later
        // discards any older than 20 ticks when it starts a job.
        if (age >= 300L || age < -40) return;
        // Duplicates are detected with the payload's equals, against both the queue and the job in
        // progress.
        if (PENDING.contains(payload) || building != null && building.payload.equals(payload)) return;
        while (PENDING.size() >= MAX_PENDING) {
            PENDING.removeFirst();
        }
        PENDING.addLast(payload);
    }

    /** 对一格向下投射线，把落在顶面上的足迹裁进该支撑方块。 */
    private static void sampleCell(ClientLevel level, Vec3 point, MinghaiScorchLogic.GridCell cell,
                                   Map<BlockPos, SupportBuilder> supports) {
        // Cell indices are in quarter-block units: cell (5, -3) covers x 1.25–1.5 and z
        // -0.75–-0.5, and the ray drops through its centre (1.375, -0.625).
        double step = 0.25;
        double left = cell.x() * step;
        double near = cell.z() * step;
        double x = left + step * 0.5;
        double z = near + step * 0.5;
        if (!level.hasChunkAt(BlockPos.containing(x, point.y, z))) return;
        // The ray runs from 0.45 above to 1.45 below the impact height. Fluids are included so
        // that a water surface stops the ray and the check below can reject it.
        BlockHitResult hit = level.clip(new ClipContext(
                new Vec3(x, point.y + 0.45, z),
                new Vec3(x, point.y - 1.45, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
        // Only upward faces of blocks without fluid carry a scorch.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP
                || !level.getFluidState(hit.getBlockPos()).isEmpty()) return;
        BlockPos pos = hit.getBlockPos();
        SupportBuilder support = supports.computeIfAbsent(pos,
                key -> new SupportBuilder(level, key, level.getBlockState(key)));
        for (AABB local : support.faces) {
            AABB face = local.move(pos.getX(), pos.getY(), pos.getZ());
            // Picks the box whose top is at the hit height and contains the ray's x,z, then clips
            // the cell square to that box's top.
            if (Math.abs(face.maxY - hit.getLocation().y) > 0.001
                    || x < face.minX || x > face.maxX || z < face.minZ || z > face.maxZ) continue;
            double x0 = Math.max(left, face.minX);
            double x1 = Math.min(left + step, face.maxX);
            double z0 = Math.max(near, face.minZ);
            double z1 = Math.min(near + step, face.maxZ);
            if (x1 <= x0 || z1 <= z0) continue;
            // When the box covers the whole cell the footprint polygons are used unclipped.
            boolean wholeCell = x0 == left && x1 == left + step && z0 == near && z1 == near + step;
            // Only a lone full-width box counts toward merging; slabs with partial width or
            // multi-box shapes keep their per-cell tiles.
            if (wholeCell && support.faces.size() == 1 && local.minX == 0 && local.maxX == 1
                    && local.minZ == 0 && local.maxZ == 1) support.fullCells++;
            for (MinghaiScorchLogic.Footprint footprint : cell.footprints()) {
                List<MinghaiScorchLogic.Point> rim = wholeCell ? footprint.rim()
                                : MinghaiScorchLogic.clip(footprint.rim(), x0, z0, x1, z1);
                support.add(rim, face.maxY + SURFACE_LIFT, 0.24F);
                List<MinghaiScorchLogic.Point> core = wholeCell ? footprint.core()
                                : MinghaiScorchLogic.clip(footprint.core(), x0, z0, x1, z1);
                support.add(core, face.maxY + SURFACE_LIFT, 0.93F);
            }
            // A cell contributes to one box only, even when several share the hit height.
            return;
        }
    }

    /** 整块平顶被各格完全覆盖时，改按整块裁切重铺，去掉格间接缝。 */
    private static void mergeFlatSupports(Map<BlockPos, SupportBuilder> supports,
                                          Map<Long, Integer> counts, Vec3 point, long seed) {
        List<MinghaiScorchLogic.Footprint> footprints = MinghaiScorchLogic.footprints(seed, point.x, point.z);
        for (SupportBuilder support : supports.values()) {
            BlockPos pos = support.pos;
            // Merges only when every grid cell in this block's column landed wholly on this block.
            // For example, 16 cells in the column and fullCells 16 merge, but 15 do not. A count
            // of zero is skipped so that columns with no full hits aren't rebuilt.
            if (support.fullCells == 0 || support.fullCells != counts.getOrDefault(
                    columnKey(pos.getX(), pos.getZ()), 0)) continue;
            // The fullCells check guarantees exactly one box here, so getFirst is its top.
            double y = pos.getY() + support.faces.getFirst().maxY + SURFACE_LIFT;
            // Per-cell tiles are discarded and the footprints are re-clipped to the whole 1×1
            // block in a single pass.
            support.tiles.clear();
            for (MinghaiScorchLogic.Footprint footprint : footprints) {
                support.add(MinghaiScorchLogic.clip(footprint.rim(), pos.getX(), pos.getZ(),
                        pos.getX() + 1, pos.getZ() + 1), y, 0.24F);
                support.add(MinghaiScorchLogic.clip(footprint.core(), pos.getX(), pos.getZ(),
                        pos.getX() + 1, pos.getZ() + 1), y, 0.93F);
            }
        }
    }

    /** 每 tick 淘汰过期命印，并按格数预算分摊建造待建灼痕。 */
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        if (level == null) return;
        long now = level.getGameTime();
        // Marks expire 300 ticks after impact, or when the game time has moved back before their
        // birth.
        MARKS.removeIf(mark -> now - mark.born >= 300L || now < mark.born);
        int budget = CELLS_PER_TICK;
        // At most three new jobs may start per tick, whatever budget remains.
        int started = 0;
        while (budget > 0) {
            if (building == null) {
                if (PENDING.isEmpty() || started >= 3) return;
                MinghaiScorchPayload payload = PENDING.peekFirst();
                // A head payload still in the future stops the loop; later queue entries are not
                // looked at this tick.
                if (payload.impactTime() > now) return;
                PENDING.removeFirst();
                // Payloads skipped here cost no budget.
                if (now - payload.impactTime() > 20 || !level.hasChunkAt(BlockPos.containing(payload.point()))) continue;
                building = new BuildJob(payload);
                started++;
                if (building.cells.isEmpty()) {
                    building = null;
                    continue;
                }
            }
            // A job still unfinished 20 ticks after impact is abandoned without a mark.
            if (now - building.payload.impactTime() > 20) {
                building = null;
                continue;
            }
            // Each sampled cell costs one unit, so at most 256 cells are sampled per tick across
            // all jobs.
            budget--;
            if (!building.step(level)) continue;
            List<Support> supports = building.finish();
            Vec3 point = building.payload.point();
            if (!supports.isEmpty()) {
                // No more than 128 marks are kept; the oldest are dropped.
                while (MARKS.size() >= 128) {
                    MARKS.removeFirst();
                }
                // The bounds form a 5×2×5 box from 1.5 below to 0.5 above the impact point,
                // enclosing the whole span of the sampling rays.
                double radius = 2.5;
                MARKS.addLast(new Mark(point,
                        building.payload.impactTime(), supports, new AABB(
                        point.x - radius, point.y - 1.5,
                        point.z - radius, point.x + radius, point.y + 0.5,
                        point.z + radius), MinghaiScorchLogic.darkness(building.payload.seed())));
            }
            building = null;
        }
    }

    /** 将可见命印采样，交 {@link EffectPass#drawScorch} 绘制。 */
    public static void collect(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        bindLevel(mc.level);
        if (mc.level == null || MARKS.isEmpty()) return;
        Vec3 eye = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        List<Sample> sampled = sample(mc.level, eye, partial,
                bounds -> event.getFrustum() == null || event.getFrustum().isVisible(bounds));
        try {
            if (!sampled.isEmpty())
                EffectPass.drawScorch(event, out -> emit(out, sampled, eye));
        } finally {
            // The list is emptied once drawScorch returns.
            sampled.clear();
        }
    }

    /** 筛出可见命印，并核对支撑方块是否仍在。 */
    private static List<Sample> sample(ClientLevel level, Vec3 eye, float partial,
                                       Predicate<AABB> isVisible) {
        long now = level.getGameTime();
        ArrayList<Mark> visible = new ArrayList<>();
        for (Mark mark : MARKS) {
            // A mark is kept only if it is within 128 blocks of the camera, still has opacity
            // above zero, and its bounds pass the visibility test.
            if (mark.point.distanceToSqr(eye) <= 128.0 * 128.0
                    && MinghaiScorchLogic.opacity(now - mark.born + partial) > 0
                    && isVisible.test(mark.bounds)) visible.add(mark);
        }
        if (visible.isEmpty()) return new ArrayList<>();
        // Caches the current state per position for this frame so supports shared by marks are
        // looked up once. null stands for an unloaded chunk or a block holding fluid.
        Map<BlockPos, BlockState> checkedSupports = new HashMap<>();
        ArrayList<Sample> sampled = new ArrayList<>();
        try {
            for (Mark mark : visible) {
                // fade multiplies the age-based opacity by the mark's per-seed darkness; emit
                // multiplies it again by each tile's alpha.
                float fade = MinghaiScorchLogic.opacity(now - mark.born + partial)
                        * mark.darkness();
                for (Support support : mark.supports) {
                    BlockPos pos = support.pos;
                    if (!checkedSupports.containsKey(pos)) {
                        BlockState current = level.hasChunkAt(pos) ? level.getBlockState(pos) : null;
                        if (current != null && !level.getFluidState(pos).isEmpty())
                            current = null;
                        checkedSupports.put(pos, current);
                    }
                    // Compared by reference; Minecraft block states are canonical instances, so
                    // any change of block or property drops the support, and a null entry never
                    // matches.
                    if (checkedSupports.get(pos) != support.state) continue;
                    sampled.add(new Sample(support, fade));
                }
            }
            return sampled;
        } finally {
            visible.clear();
            checkedSupports.clear();
        }
    }

    private record Sample(Support support, float fade) {}

    /**
     * Each vertex is block-local, so adding block origin minus eye gives camera-relative
     * positions; the floats are read in groups of three.
     */
    private static void emit(VertexConsumer out, List<Sample> samples, Vec3 eye) {
        for (Sample sample : samples) {
            Support support = sample.support;
            BlockPos pos = support.pos;
            double dx = pos.getX() - eye.x;
            double dy = pos.getY() - eye.y;
            double dz = pos.getZ() - eye.z;
            for (Tile tile : support.tiles) {
                float alpha = tile.alpha * sample.fade;
                float[] vertices = tile.vertices;
                for (int index = 0; index < vertices.length; index += 3)
                    vertex(out, vertices[index] + dx, vertices[index + 1] + dy,
                            vertices[index + 2] + dz, alpha);
            }
        }
    }

    /** 写出一个焦黑色顶点。 */
    private static void vertex(VertexConsumer buffer, double x, double y, double z, float alpha) {
        buffer.addVertex((float) x, (float) y, (float) z)
                .setColor(0.022F, 0.018F, 0.014F, alpha);
    }

    private MinghaiScorchRenderer() {}
}
