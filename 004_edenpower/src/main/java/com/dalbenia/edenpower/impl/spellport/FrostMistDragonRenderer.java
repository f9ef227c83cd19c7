/*
 * Draws the dragon with its own mesh rather than through GeckoLib's bone drawing: from the root
 * bone it emits every mesh face, placed by the model's solved mesh frames and tinted with a
 * per-segment dissolve color. For the length of the GeckoLib render call, render stores the
 * current flight tick in renderedAge, which renderRecursively reads for the dissolve, and then
 * puts the old value back. Nothing is drawn until the entity reports client flight. From T_HIT on,
 * the render type turns translucent so the dissolve's alpha shows.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the Frost Mist Dragon mesh at {@link FrostMistDragonGeoModel#SCALE}, with a shadow that
 * fades with the dissolve.
 */
public class FrostMistDragonRenderer extends GeoEntityRenderer<FrostMistDragonEntity> {
    /**
     * Tick of the frame being drawn. It is shared by every entity this renderer instance draws, so
     * it holds a current value only inside render.
     */
    private float renderedAge;

    @Override
    public void render(FrostMistDragonEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        if (!entity.hasClientFlight()) {
            return;
        }

        // The old value is saved and restored in finally, so it comes back even when the parent
        // render throws.
        float previousAge = renderedAge;
        renderedAge = entity.renderedLifeTicks(partialTick);
        // The shadow fades with the body: 0.4 times the dissolve alpha at this tick.
        shadowStrength = 0.4F
            * FrostMistDragonDissolve.alpha(renderedAge, 0.0D);
        try {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            renderedAge = previousAge;
        }
    }

    public FrostMistDragonRenderer(EntityRendererProvider.Context context) {
        super(context, new FrostMistDragonGeoModel());
        withScale(FrostMistDragonGeoModel.SCALE);
        shadowRadius = 1.8F;
        shadowStrength = 0.4F;
    }

    @Override
    protected void applyRotations(FrostMistDragonEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Uses the same interpolated yaw and pitch as the model's pose solve, so the body and the
        // solved spine agree.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float roll = Mth.lerp(partialTick, entity.rollO(), entity.getRoll());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        // Shift the model so its head, not its origin, sits at the flight point.
        poseStack.translate(0.0F, -1.70375F, 4.5875F);
    }

    @Override
    public RenderType getRenderType(FrostMistDragonEntity entity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Before T_HIT, faces draw as cutout with no backface culling. From tick 58 on they draw
        // translucent so the fading alpha blends. renderRecursively repeats this check on each
        // texture change.
        if (entity.renderedLifeTicks(partialTick) >= FrostMistDragonPath.T_HIT) {
            return RenderType.entityTranslucent(texture);
        }
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Draws the whole dragon mesh face by face from the root "Dragon" bone, with a dissolve color per
     * segment and a buffer per texture. Every other bone draws nothing.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, FrostMistDragonEntity entity, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers,
                                  VertexConsumer ignored, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int renderColor) {
        // super is never called, so child bones are not visited from here. The mesh draws the
        // whole body in one pass from the root.
        if (bone.getParent() != null || !bone.getName().equals("Dragon")) {
            return;
        }

        // With no mesh loaded, the dragon draws nothing this frame.
        var mesh = FrostDragonModelResources.INSTANCE.model();
        if (mesh == null) {
            return;
        }

        // Frames come from the pose most recently solved in
        // FrostMistDragonGeoModel.setCustomAnimations.
        var frames = ((FrostMistDragonGeoModel) getGeoModel()).meshFrames();
        // One color per mesh bone, in the order of FrostDragonMesh.BONES; face.segment() indexes
        // into this array.
        int[] colors = new int[FrostDragonMesh.BONES.size()];
        for (int i = 0; i < colors.length; i++) {
            // Dissolve color of each segment, delayed by its lag along the trail.
            colors[i] = FrostMistDragonDissolve.color(renderColor, renderedAge,
                FrostMistDragonCombat.trailLag(FrostDragonMesh.BONES.get(i)));
        }

        FrostMistDragonTrail.Point[] vertices = new FrostMistDragonTrail.Point[4];
        // -1 matches no texture index, so the first drawn face always fetches a buffer.
        int previousTexture = -1;
        VertexConsumer buffer = null;
        for (FrostDragonMesh.Face face : mesh.faces()) {
            int color = colors[face.segment()];
            // The top byte of the ARGB color is alpha, so every face of a fully dissolved segment
            // is skipped.
            if (color >>> 24 == 0) {
                continue;
            }
            // The buffer is fetched again only when the texture index differs from the previous
            // drawn face, so consecutive faces sharing a texture reuse one buffer.
            if (face.texture() != previousTexture) {
                previousTexture = face.texture();
                var texture = FrostDragonModelResources.TEXTURES.get(previousTexture);
                buffer = buffers.getBuffer(getRenderType(entity, texture, buffers, partialTick));
            }
            // The four-slot array holds faces of three or four vertices, and the normal is taken
            // from the first three.
            for (int i = 0; i < face.vertices().size(); i++) {
                vertices[i] = FrostDragonMesh.position(face.vertices().get(i), frames);
            }
            var normal = FrostDragonMesh.normal(vertices[0], vertices[1], vertices[2]).unit();
            // Four vertices are always emitted. For a triangle, index clamps to 2, so slot 3
            // repeats the last vertex and forms a degenerate quad.
            for (int i = 0; i < 4; i++) {
                int index = Math.min(i, face.vertices().size() - 1);
                FrostDragonMesh.Vertex vertex = face.vertices().get(index);
                FrostMistDragonTrail.Point p = vertices[index];
                // Mesh positions are in pixels and are divided by 16 to give block units.
                buffer.addVertex(poseStack.last().pose(), (float) p.x() / 16.0F,
                        (float) p.y() / 16.0F, (float) p.z() / 16.0F)
                    .setColor(color)
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(poseStack.last(), (float) normal.x(), (float) normal.y(), (float) normal.z());
            }
        }
    }

}
