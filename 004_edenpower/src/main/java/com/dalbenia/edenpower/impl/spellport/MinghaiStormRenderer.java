/*
 * Builds per-frame storm visuals for the client. Each frame, collect asks the shared selection
 * which nearby storms to show. It calls sample on each one to turn cloud-cell motion into
 * camera-relative patches, plus flash and arc-segment data, and passes the results and the
 * backdrop timing to the output frame. The emit methods later write those patches, a sky cube and
 * a darkness quad into vertex consumers. Static state persists between frames and is reset through
 * clear whenever the client level disappears or changes: the selection slots, the per-storm arc
 * caches, the backdrop start tick and the bound level.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/** 将客户端风暴采样为逐帧云团、暗幕和天空背景顶点。 */
public final class MinghaiStormRenderer {
    /**
     * One quad to draw. center is relative to the camera, right and up are half-axis vectors
     * already scaled to the quad's size, seed picks a texture tile, and alpha, shade and glow feed
     * the vertex colour.
     */
    record Patch(Vec3 center, Vec3 right, Vec3 up, int seed, float alpha,
                 float shade, float glow) {
    }

    /**
     * Everything one storm contributes to a frame: sorted patches, shader parameters, the active
     * flash, its arc segments, the camera-relative cloud origin, the camera right axis and the
     * influence used as envelope.
     */
    record Cloud(List<Patch> patches,
                 MinghaiEffectMaterials.CloudParameters parameters,
                 MinghaiCloudVisuals.Flash flash,
                 List<MinghaiCloudVisuals.Segment> segments,
                 Vec3 origin, Vec3 cameraRight, float envelope) {
        /**
         * List.copyOf takes unmodifiable copies, so the ArrayList that sample keeps filling and
         * sorting cannot change a finished Cloud.
         */
        Cloud {
            patches = List.copyOf(patches);
            segments = List.copyOf(segments);
        }
    }

    /**
     * Patch centers are camera-relative, so squared length is squared distance to the eye;
     * reversing the comparator puts the farthest patch first, which blended drawing needs.
     */
    private static final Comparator<Patch> BACK_TO_FRONT =
            Comparator.comparingDouble((Patch patch) -> patch.center().lengthSqr())
                    .reversed();
    /**
     * Kept across frames because slot weights fade in and out over several ticks.
     */
    private static final MinghaiStormSelection<MinghaiStormEntity> SELECTION =
            new MinghaiStormSelection<>();
    /**
     * One segment cache per shown storm; collect drops the entries of storms that leave the
     * selection.
     */
    private static final Map<MinghaiStormEntity,
            MinghaiCloudVisuals.SegmentCache> ARC_CACHE = new HashMap<>();
    /**
     * Compared by reference to notice a level switch.
     */
    private static ClientLevel boundLevel;
    /**
     * -1 means no backdrop is running.
     */
    private static long backdropStart = -1L;

    private MinghaiStormRenderer() {
    }

    /** 清除风暴选择、弧线缓存与背景计时。 */
    public static void clear() {
        SELECTION.clear();
        ARC_CACHE.clear();
        backdropStart = -1L;
        boundLevel = null;
    }

    /** 收集本帧可见的云团补丁和背景参数。 */
    public static void collect(RenderLevelStageEvent event,
                               MinghaiEffectFrame output, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        // A new level invalidates every cached storm and timer, so state is cleared before the new
        // level is bound.
        if (boundLevel != mc.level) {
            clear();
            boundLevel = mc.level;
        }
        Vec3 eye = event.getCamera().getPosition();
        var candidates = MinghaiStormClient.candidates(eye, partial);
        // update returns an unmodifiable list, so it is copied before the sort below.
        ArrayList<MinghaiStormSelection.Visible<MinghaiStormEntity>> selected =
                new ArrayList<>(SELECTION.update(candidates,
                        mc.level.getGameTime() + (double) partial));
        // Storm keys are matched by reference, so a cache survives only while its exact entity is
        // still selected.
        ARC_CACHE.keySet().removeIf(storm -> selected.stream()
                .noneMatch(visible -> visible.key() == storm));
        // Far storms come first, so nearer clouds are added later.
        selected.sort(Comparator.comparingDouble(
                (MinghaiStormSelection.Visible<MinghaiStormEntity> visible)
                        -> visible.key().position().distanceToSqr(eye)).reversed());
        float strength = MinghaiStormClient.strength(partial);
        // The backdrop keeps running while any storm is selected or the global strength is above
        // zero.
        float backdropAge = backdropAge(mc.level.getGameTime(), partial,
                !selected.isEmpty() || strength > 0.0F);
        output.environment(strength, backdropAge);
        // Rotating the unit Y and X axes by the camera rotation gives the world-space up and right
        // vectors that the standing billboards use.
        var cameraUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(event.getCamera().rotation());
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F)
                .rotate(event.getCamera().rotation());
        Vec3 cameraRight = new Vec3(right.x(), right.y(), right.z());
        Vec3 cameraUpWorld = new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z());
        for (var visible : selected) {
            MinghaiStormEntity storm = visible.key();
            Vec3 origin = storm.visualCenter(partial);
            float age = storm.visualAge(partial);
            // Envelope times slot weight times horizontal fade. Example: envelope 1, weight 1, 192
            // blocks away gives fade f = 0.5, smoothstep 0.5, so influence is 0.5.
            float influence = storm.visualEnvelope(partial) * visible.weight()
                    * MinghaiStormSelection.distanceFade(
                            Math.hypot(eye.x - origin.x, eye.z - origin.z));
            // XOR of the two UUID halves gives each storm a stable seed for its flashes and
            // eruptions.
            long seed = storm.getUUID().getMostSignificantBits()
                    ^ storm.getUUID().getLeastSignificantBits();
            // Without a frustum every box counts as visible.
            Cloud cloud = sample(origin, storm.cloudY(), age,
                    storm.gatherAge(partial), influence, seed, eye,
                    cameraRight, cameraUpWorld, event.getFrustum() == null
                            ? bounds -> true : event.getFrustum()::isVisible,
                    ARC_CACHE.computeIfAbsent(storm,
                            ignored -> new MinghaiCloudVisuals.SegmentCache()));
            output.addCloud(cloud);
        }
    }

    /** 返回从 60 起算的连续背景时间;风暴消失时重置。 */
    static float backdropAge(long currentTime, float partial, boolean active) {
        if (!active) {
            backdropStart = -1L;
            return 0.0F;
        }
        if (backdropStart < 0L) {
            backdropStart = currentTime;
        }
        return 60.0F + (currentTime - backdropStart) + partial;
    }

    /** 以共享 helper 取样云块，再转换为相机相对补丁数据。 */
    static Cloud sample(Vec3 origin, double clusterHeight, float age,
                        float gatherAge, float seasonal, long seed, Vec3 eye,
                        Vec3 cameraRight, Vec3 cameraUp,
                        Predicate<AABB> inView,
                        MinghaiCloudVisuals.SegmentCache segments) {
        if (seasonal <= 0.0F) {
            return null;
        }
        // The coarse cull box reaches 224 blocks horizontally each way from the origin and 40
        // blocks above and below the cloud height.
        if (!inView.test(new AABB(
                origin.x - 224.0, clusterHeight - 40.0,
                origin.z - 224.0, origin.x + 224.0,
                clusterHeight + 40.0, origin.z + 224.0))) {
            return null;
        }

        MinghaiCloudVisuals.Flash flash =
                MinghaiCloudVisuals.activeFlash(seed, age);
        var cells = MinghaiCloudVisuals.renderCells();
        var frame = new MinghaiCloudVisuals.Frame(age, gatherAge);
        // Two patches per cell, plus room for a few eruptions.
        List<Patch> patches = new ArrayList<>(cells.size() * 2 + 12);
        for (MinghaiCloudVisuals.PreparedCell prepared : cells) {
            int cellSeed = prepared.cell().seed();
            var motion = MinghaiCloudVisuals.visibleMotion(prepared, frame);
            // A null motion means this cell shows nothing at this age.
            if (motion == null) {
                continue;
            }
            Vec3 world = new Vec3(origin.x + motion.x(),
                    clusterHeight + motion.y(), origin.z + motion.z());
            double billowThickness = MinghaiCloudVisuals
                    .billowHalfHeight(prepared, age);
            // Each cell gets its own cube cull box, sized by the larger of its spread and its
            // billow thickness as computed by patchExtent.
            double patchBounds = MinghaiCloudVisuals.patchExtent(
                    motion.halfSize(), billowThickness);
            if (!inView.test(new AABB(world.x - patchBounds,
                    world.y - patchBounds, world.z - patchBounds,
                    world.x + patchBounds, world.y + patchBounds,
                    world.z + patchBounds))) {
                continue;
            }
            Vec3 relative = world.subtract(eye);
            float shade = motion.shade();
            float alpha = motion.coverage() * seasonal;
            float glow = MinghaiCloudVisuals.illumination(flash,
                    motion.x(), motion.y(), motion.z());
            double cos = Math.cos(motion.rotation());
            double sin = Math.sin(motion.rotation());
            // Flat horizontal quad turned about Y by the cell's rotation; (cos, 0, sin) and (-sin,
            // 0, cos) stay perpendicular in the XZ plane.
            Vec3 right = new Vec3(cos, 0.0, sin)
                    .scale(motion.halfSize());
            Vec3 up = new Vec3(-sin, 0.0, cos)
                    .scale(motion.halfSize());
            patches.add(new Patch(relative, right, up, cellSeed,
                    alpha * 0.94F, shade, glow));
            // Second, camera-facing quad one block lower, with the cell's width and the billow's
            // height. Seed offset 193 picks a different texture tile, drawn at 0.60 of the alpha
            // instead of 0.94.
            patches.add(new Patch(relative.add(0.0, -1.0, 0.0),
                    cameraRight.scale(motion.halfSize()),
                    cameraUp.scale(billowThickness), cellSeed + 193,
                    alpha * 0.60F, shade, glow));
        }
        for (MinghaiCloudVisuals.Eruption eruption :
                MinghaiCloudVisuals.eruptions(seed, age)) {
            var eruptionPoint = eruption.center();
            Vec3 world = new Vec3(origin.x + eruptionPoint.x(),
                    clusterHeight + eruptionPoint.y(),
                    origin.z + eruptionPoint.z());
            // Eruptions are culled with a box 1.23 times their half size.
            double halo = eruption.halfSize() * 1.23;
            if (!inView.test(new AABB(world.x - halo, world.y - halo,
                    world.z - halo, world.x + halo, world.y + halo,
                    world.z + halo))) {
                continue;
            }
            Vec3 relative = world.subtract(eye);
            float glow = MinghaiCloudVisuals.illumination(flash,
                    eruptionPoint.x(), eruptionPoint.y(), eruptionPoint.z());
            // Eruptions always face the camera, are 0.7 as tall as they are wide, and use a fixed
            // dark shade of 0.072.
            patches.add(new Patch(relative,
                    cameraRight.scale(eruption.halfSize()),
                    cameraUp.scale(eruption.halfSize() * 0.7),
                    eruption.seed(), eruption.alpha() * seasonal * 0.78F,
                    0.072F, glow));
        }
        patches.sort(BACK_TO_FRONT);
        // The shader parameters carry the eye's offset from the storm origin at cloud height; the
        // origin itself is stored relative to the camera.
        return new Cloud(patches, new MinghaiEffectMaterials.CloudParameters(
                age, (float) (eye.x - origin.x),
                (float) (eye.y - clusterHeight),
                (float) (eye.z - origin.z), false),
                flash,
                segments.get(flash),
                new Vec3(origin.x, clusterHeight, origin.z).subtract(eye),
                cameraRight, seasonal);
    }

    /** 输出一片相机相对的程序云团补丁。 */
    static void emitCloud(VertexConsumer consumer, Cloud cloud) {
        for (Patch patch : cloud.patches()) {
            emitPatch(consumer, patch);
        }
    }

    /** 输出包围相机的立方体背景顶点。 */
    static void emitSkyBackdrop(VertexConsumer consumer, float strength) {
        for (int axis = 0; axis < 3; axis++) {
            for (int sign : new int[]{-1, 1}) {
                for (int corner = 0; corner < 4; corner++) {
                    float[] point = new float[3];
                    point[axis] = sign * 128.0F;
                    point[(axis + 1) % 3] = corner != 0 && corner != 3 ? 128.0F : -128.0F;
                    point[(axis + 2) % 3] = corner < 2 ? -128.0F : 128.0F;
                    consumer.addVertex(point[0], point[1], point[2]).setUv(0.0F, 0.0F)
                            .setColor(1.0F, 1.0F, 1.0F, strength)
                            .setLight(0xF000F0);
                }
            }
        }
    }

    private static void emitPatch(VertexConsumer consumer, Patch patch) {
        // floorMod keeps negative seeds inside 0..63. Example: seed 10 gives u0 = 70 mod 64 = 6
        // and v0 = 110 mod 64 = 46.
        int u0 = Math.floorMod(patch.seed() * 7, 64);
        int v0 = Math.floorMod(patch.seed() * 11, 64);
        // UVs stay 0.065 inside each tile edge, and the corners run around the quad's edge in
        // order.
        vertex(consumer, -1, -1, u0 + 0.065F, v0 + 0.935F, patch);
        vertex(consumer, 1, -1, u0 + 0.935F, v0 + 0.935F, patch);
        vertex(consumer, 1, 1, u0 + 0.935F, v0 + 0.065F, patch);
        vertex(consumer, -1, 1, u0 + 0.065F, v0 + 0.065F, patch);
    }

    private static void vertex(VertexConsumer consumer, int rightSign, int upSign,
                               float u, float v, Patch patch) {
        Vec3 c = patch.center();
        Vec3 r = patch.right();
        Vec3 up = patch.up();
        // Corners sit at 0.87 of the axis vectors, so the quad is slightly smaller than the patch
        // extent.
        double s0 = 0.87D * rightSign;
        double s1 = 0.87D * upSign;
        // Shade is tinted toward blue (1.0, 1.06, 1.18) and glow adds more blue. Example: shade
        // 0.5 and glow 1 give roughly 0.65, 0.74, 0.94.
        consumer.addVertex((float) (c.x + s0 * r.x + s1 * up.x),
                        (float) (c.y + s0 * r.y + s1 * up.y),
                        (float) (c.z + s0 * r.z + s1 * up.z))
                .setUv(u, v).setColor(patch.shade() + patch.glow() * 0.15F,
                        patch.shade() * 1.06F + patch.glow() * 0.21F,
                        patch.shade() * 1.18F + patch.glow() * 0.35F,
                        patch.alpha())
                .setLight(0xF000F0);
    }

    /** 输出覆盖视野的暗幕四边形。 */
    static void emitDarkness(VertexConsumer consumer, float strength) {
        // Four position-colour vertices spanning -1..1 at z 0, near-black blue, with alpha 0.78 at
        // full strength.
        float alpha = 0.78F * strength;
        consumer.addVertex(-1.0F, -1.0F, 0.0F).setColor(0.005F, 0.008F, 0.015F, alpha);
        consumer.addVertex(1.0F, -1.0F, 0.0F).setColor(0.005F, 0.008F, 0.015F, alpha);
        consumer.addVertex(1.0F, 1.0F, 0.0F).setColor(0.005F, 0.008F, 0.015F, alpha);
        consumer.addVertex(-1.0F, 1.0F, 0.0F).setColor(0.005F, 0.008F, 0.015F, alpha);
    }
}
