/*
 * Builds and animates a small bat model. getTexturedModelData defines a head, a body and two wings
 * of two segments each on a 64×32 texture. The constructor finds the wing parts in the baked tree
 * by the names used there. setupAnim swings the wings each frame from the age, and renderToBuffer
 * draws the whole tree from the root. The names in the constructor must match those created in
 * getTexturedModelData, or the lookup fails.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** Small bat: head, body and two jointed wings that flap with the entity's age. */
public class SpellBatModel extends EntityModel<SpellBatEntity> {
    /**
     * Top of the baked part tree; rendering it draws the head, the body and both wings with their
     * children.
     */
    private final ModelPart root;
    private final ModelPart rightWing;
    private final ModelPart leftWing;
    private final ModelPart rightWingTip;
    private final ModelPart leftWingTip;

    /**
     * Expects a part baked from getTexturedModelData. Each wing tip is a child of its wing, so it
     * is found through that wing and moves with it.
     */
    public SpellBatModel(ModelPart root) {
        this.root = root;
        ModelPart body = root.getChild("body");
        this.rightWing = body.getChild("right_wing");
        this.leftWing = body.getChild("left_wing");
        this.rightWingTip = this.rightWing.getChild("right_wing_tip");
        this.leftWingTip = this.leftWing.getChild("left_wing_tip");
    }

    /** Model units are 1/16 block; the root sits at the model centre, y pointing down. */
    public static LayerDefinition getTexturedModelData(CubeDeformation deformation) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The head sits one unit above the root. The two 1×2×1 boxes above it share one texture
        // patch, and the second of them is mirrored.
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5F, -5.0F, -2.5F, 5.0F, 5.0F, 5.0F, deformation)
                .texOffs(20, 0).addBox(-2.5F, -7.0F, -0.5F, 1.0F, 2.0F, 1.0F, deformation)
                .texOffs(20, 0).mirror().addBox(1.5F, -7.0F, -0.5F, 1.0F, 2.0F, 1.0F, deformation), PartPose.offset(0.0F, -1.0F, 0.0F));
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 10).addBox(-2.0F, -1.0F, -1.5F, 4.0F, 7.0F, 3.0F, deformation), PartPose.ZERO);
        // The wing's pivot sits on the body's side edge: the body spans x -2..2 and the pivot is
        // at x = -2. The flat 7×8 box grows outward in -x, so yRot swings the wing about that
        // edge. The tip's pivot at -7 is the wing's outer edge.
        PartDefinition rightWing = body.addOrReplaceChild("right_wing", CubeListBuilder.create()
                .texOffs(24, 10).addBox(-7.0F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F, deformation), PartPose.offset(-2.0F, 0.0F, 0.5F));
        rightWing.addOrReplaceChild("right_wing_tip", CubeListBuilder.create()
                .texOffs(24, 20).addBox(-6.0F, 0.0F, 0.0F, 6.0F, 6.0F, 0.0F, deformation), PartPose.offset(-7.0F, 0.0F, 0.0F));
        // Mirror of the right wing: positive offsets, boxes that grow in +x, and a mirrored
        // texture.
        PartDefinition leftWing = body.addOrReplaceChild("left_wing", CubeListBuilder.create()
                .texOffs(24, 10).mirror().addBox(0.0F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F, deformation), PartPose.offset(2.0F, 0.0F, 0.5F));
        leftWing.addOrReplaceChild("left_wing_tip", CubeListBuilder.create()
                .texOffs(24, 20).mirror().addBox(0.0F, 0.0F, 0.0F, 6.0F, 6.0F, 0.0F, deformation), PartPose.offset(7.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(SpellBatEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // A full wing beat every 3.5 ticks; the tips trail the inner wing by half its swing.
        float beat = Mth.cos(ageInTicks * 1.8F) * Mth.PI * 0.25F;
        // The factor π/4 swings each inner wing up to ±45°. A tip's yRot is relative to its wing,
        // so a tip reaches at most 45° + 22.5° = 67.5° from the body. Opposite signs on the two
        // sides make the wings open and close together.
        this.rightWing.yRot = beat;
        this.leftWing.yRot = -beat;
        this.rightWingTip.yRot = beat * 0.5F;
        this.leftWingTip.yRot = -beat * 0.5F;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Draws the root with the rotations from the most recent setupAnim call, so wing poses
        // change only when setupAnim runs before this.
        this.root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
