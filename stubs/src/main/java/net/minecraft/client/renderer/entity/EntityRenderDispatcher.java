// Stand-in for Minecraft's EntityRenderDispatcher: only the members this project calls.
// No entity renderer is registered, so none is found and nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Always null here; Minecraft returns the renderer registered for the entity's type.
        return null;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }

    /**
     * Read straight from the level; Minecraft asks the entity's renderer, which lights burning
     * entities fully.
     */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return LightTexture.pack(entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition()),
                entity.level().getBrightness(LightLayer.SKY, entity.blockPosition()));
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public void overrideCameraOrientation(Quaternionf orientation) { cameraOrientation = orientation; }
    public void setRenderShadow(boolean renderShadow) { shouldRenderShadow = renderShadow; }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
}
