/*
 * Draws a sword-rush blade as glowing geometry. Each frame it derives an opacity from the blade's
 * fade and picks a colour from the blade index. It then emits camera-facing quads into the
 * BLADE_GLOW buffer: one for the blade along its view direction, and one for each pair of
 * consecutive trail points. quad turns a segment toward the camera with a cross product, and
 * vertex writes one coloured corner. All positions are relative to the entity origin that the pose
 * stack already holds.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a rushing blade as a glowing, camera-facing diamond along its flight direction, followed by
 * a tapering ribbon through its recent positions. Everything fades out with the blade.
 */
public class SwordRushRenderer extends EntityRenderer<SwordRushEntity> {
    /** Blade colours (RGB), chosen by blade index. */
    private static final int[][] COLORS = {{255, 214, 120}, {150, 220, 255}, {255, 170, 230}};
    /**
     * Number of trail positions asked of the blade; n points give at most n - 1 ribbon segments.
     */
    private static final int TRAIL_POINTS = 8;
    /**
     * The blade quad reaches 0.9 blocks ahead of the head along the flight direction and 0.5
     * blocks behind it.
     */
    private static final double TIP = 0.9D;
    private static final double TAIL = 0.5D;
    private static final double BLADE_HALF_WIDTH = 0.12D;
    private static final double TRAIL_HALF_WIDTH = 0.08D;

    public SwordRushRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(SwordRushEntity blade, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Once fully faded, alpha is 0 or less and nothing is drawn, but the base render below
        // still runs.
        float alpha = 1.0F - blade.fadeProgress(partialTick);
        if (alpha > 0.0F) {
            Vec3 head = blade.getPosition(partialTick);
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // floorMod keeps negative indices in range: index -1 picks entry 2, and index 4 picks
            // entry 1.
            int[] rgb = COLORS[Math.floorMod(blade.getBladeIndex(), COLORS.length)];
            VertexConsumer glow = buffer.getBuffer(ModRenderTypes.BLADE_GLOW);
            Matrix4f matrix = poseStack.last().pose();
            // The blade quad is 0.12 wide at its back end and 0.12 × 0.2 = 0.024 at the tip. Both
            // ends use opacity 230 × alpha, for example 115 at half fade.
            Vec3 direction = blade.getViewVector(partialTick).normalize();
            // Positions are written relative to the entity, where the pose stack already sits.
            quad(glow, matrix, head, camera, direction.scale(-TAIL), direction.scale(TIP), BLADE_HALF_WIDTH, BLADE_HALF_WIDTH * 0.2D,
                    rgb, Math.round(230 * alpha), Math.round(230 * alpha));
            List<Vec3> trail = blade.trailSnapshot(head, TRAIL_POINTS);
            for (int i = 0; i + 1 < trail.size(); i++) {
                // Width and opacity shrink toward the oldest point.
                float near = 1.0F - (float) i / trail.size();
                // With 8 points, segment 0 uses factors 1 and 0.875 and the last segment (i = 6)
                // uses 0.25 and 0.125. The oldest point is therefore thin and faint but not zero.
                float far = 1.0F - (float) (i + 1) / trail.size();
                quad(glow, matrix, head, camera, trail.get(i + 1).subtract(head), trail.get(i).subtract(head),
                        TRAIL_HALF_WIDTH * far, TRAIL_HALF_WIDTH * near, rgb,
                        Math.round(150 * alpha * far), Math.round(150 * alpha * near));
            }
        }
        // Lets the base renderer add its own output, such as a name tag.
        super.render(blade, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** One quad from {@code from} to {@code to} (relative to the head), turned to face the camera. */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 head, Vec3 camera, Vec3 from, Vec3 to,
                             double fromHalfWidth, double toHalfWidth, int[] rgb, int fromAlpha, int toAlpha) {
        Vec3 along = to.subtract(from);
        // The side axis is perpendicular both to the segment and to the world-space line from the
        // camera to the segment's midpoint, so the quad's broad face points at the camera.
        Vec3 side = along.cross(head.add(from.add(to).scale(0.5D)).subtract(camera));
        // A zero-length segment, or one seen end-on, gives no usable side axis, so the quad is
        // skipped rather than normalizing a near-zero vector.
        if (side.lengthSqr() < 1.0E-12D) return;
        side = side.normalize();
        Vec3 a = side.scale(fromHalfWidth), b = side.scale(toHalfWidth);
        // The corners go around the outline in order, the back edge and then the front edge in
        // reverse, so they form one quad rather than a crossed bow tie.
        vertex(out, matrix, from.subtract(a), rgb, fromAlpha);
        vertex(out, matrix, from.add(a), rgb, fromAlpha);
        vertex(out, matrix, to.add(b), rgb, toAlpha);
        vertex(out, matrix, to.subtract(b), rgb, toAlpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, int[] rgb, int alpha) {
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(rgb[0], rgb[1], rgb[2], alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(SwordRushEntity blade) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
