// Stand-in for Minecraft's ModelPart: only the members this project calls.
// A part holds its pose and children (made on first lookup); it has no cubes, so rendering emits
// no vertices.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;

    public ModelPart() {
        this(new HashMap<>());
    }

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new HashMap<>(children);
    }

    /**
     * An unknown name creates and stores an empty part here, whereas Minecraft's ModelPart throws
     * NoSuchElementException for a child it lacks.
     */
    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, key -> new ModelPart());
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }
}
