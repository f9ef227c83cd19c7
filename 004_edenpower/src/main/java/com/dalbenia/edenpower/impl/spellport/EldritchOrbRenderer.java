/*
 * Draws the orb by queueing an energy effect at the client's predicted orbit position instead of
 * the vanilla interpolated entity position. Culling and drawing both use visualPosition. render
 * shifts the pose by the gap between the predicted and interpolated positions, so geometry built
 * in entity space lands at the predicted point. Heartbeat scale comes from ticks since the last
 * synced volley.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.client.render.effect.EntityEnergyEffects;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders the orb body by queuing energy effects into the shared world effect pass. */
public class EldritchOrbRenderer extends EntityRenderer<EldritchOrbEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    /**
     * Half-size of the cube around the predicted center that is tested against the frustum.
     */
    private static final double CULL_RADIUS = 1.2;

    public EldritchOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(EldritchOrbEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean shouldRender(EldritchOrbEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // shouldRender receives no partial tick, so WorldEffectRenderer's value is used to match
        // the position drawn later.
        Vec3 center = entity.visualPosition(WorldEffectRenderer.partialTick());
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(new AABB(center, center).inflate(CULL_RADIUS));
    }

    @Override
    public void render(EldritchOrbEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        EffectQueue queue = WorldEffectRenderer.entityQueue(entity);
        // When there is no queue the effect is skipped, but super.render still runs.
        if (queue != null) {
            Vec3 visual = entity.visualPosition(partialTick);
            Vec3 interpolated = entity.getPosition(partialTick);
            Vec3 delta = visual.subtract(interpolated);
            Matrix4f pose = new Matrix4f(poseStack.last().pose())
                    .translate((float) delta.x, (float) delta.y, (float) delta.z);
            // For example, game time 1005, last fire 1000 and partialTick 0.25 give 5.25. Before
            // any volley the -1000 default makes this value large.
            float ticksSinceFire = entity.level().getGameTime() - entity.lastFireGameTime() + partialTick;
            EntityEnergyEffects.orb(queue, pose, visual,
                    Minecraft.getInstance().gameRenderer.getMainCamera().getPosition(),
                    entity.tickCount + partialTick, OrbHeartbeat.scale(ticksSinceFire));
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
