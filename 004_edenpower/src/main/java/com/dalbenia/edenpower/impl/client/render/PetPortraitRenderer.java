package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.mixin.PetPreviewDispatcherAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** Draws a pet preview into a square GUI area through vanilla inventory-entity rendering. */
public final class PetPortraitRenderer {
    public static final float YAW_DEGREES = 210.0F;
    private PetPortraitRenderer() {}

    /** Entity scale for a square of {@code rawSize} px, shrunk for bodies larger than 1.6 blocks; 0 draws nothing. */
    public static int scaleFor(int rawSize, float bbWidth, float bbHeight) {
        // Tiny squares and non-finite or non-positive bounds return 0, which the caller treats as
        // "draw nothing".
        if (rawSize <= 4 || !Float.isFinite(bbWidth) || !Float.isFinite(bbHeight)
            || bbWidth <= 0F || bbHeight <= 0F) return 0;
        float conservativeSize = Math.max(bbWidth, bbHeight);
        // A 100 px square with a 3.2-block body gives 100 × 0.32692307 × 0.5, about 16.3,
        // truncated to 16. The result is never below 1.
        return Math.max(1, (int) (rawSize * 0.32692307F
            * Math.min(1F, 1.6F / conservativeSize)));
    }

    /** Vertical offset passed to the inventory-entity renderer, proportional to the body height. */
    public static float offsetFor(float bbHeight) {
        // A 2.0-block-tall body gives 0.3125.
        return bbHeight * 0.15625F;
    }

    /** Horizontal look target, shifted left of the preview's centre. */
    public static float lookX(float requestedHeadX) {
        // tan(0.75) is about 0.9316, so the target moves about 37.3 px left.
        return requestedHeadX - 40.0F * (float) Math.tan(0.75D);
    }

    /** Animated preview using {@code animation}'s clock. */
    public static void render(GuiGraphics graphics, LivingEntity pet, PetPortraitAnimation animation,
                              int x, int y, int rawSize) { render(graphics, pet, animation, x, y, rawSize, true); }
    /** Static sibling: same rendering, but the pet stays at tick 0. */
    public static void renderStatic(GuiGraphics graphics, LivingEntity pet, int x, int y, int rawSize) {
        render(graphics, pet, null, x, y, rawSize, false);
    }
    private static void render(GuiGraphics graphics, LivingEntity pet, PetPortraitAnimation animation,
                               int x, int y, int rawSize, boolean animated) {
        // An animated render needs an animation. Without one, nothing is drawn.
        if (graphics == null || pet == null || animated && animation == null) return;
        // The pose is reset before the idle animation is applied, so the animation works from a
        // clean state.
        PetPortraitPose.prepare(pet);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Game time plus partial tick gives a continuous clock, and pausing stops it advancing.
        if (animated) animation.advance(pet, (double) minecraft.level.getGameTime()
            + minecraft.getTimer().getGameTimeDeltaPartialTick(false), minecraft.isPaused());
        else { pet.tickCount = 0; PetPortraitAnimation.vanilla(pet); }
        int scale = scaleFor(rawSize, pet.getBbWidth(), pet.getBbHeight());
        if (scale == 0) return;
        // Queued GUI draws are flushed before the entity renders.
        graphics.flush();
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Camera orientation and shadow setting are saved here and restored in finally.
        Quaternionf camera = new Quaternionf(dispatcher.cameraOrientation());
        boolean shadow = ((PetPreviewDispatcherAccessor) dispatcher).edenpower$previewShadow();
        // Reference point for unwinding only the pushes made after this point.
        PoseStack.Pose savedPose = graphics.pose().last();
        // A null resource is allowed in try-with-resources, and the static path has nothing to
        // close.
        try (PetPortraitAnimation.Frame ignored = animated ? animation.begin(pet) : null) {
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, x, y, x + rawSize, y + rawSize, scale,
                offsetFor(pet.getBbHeight()), lookX(x + rawSize / 2.0F), y + rawSize / 2.0F, pet);
        } catch (RuntimeException | Error rendering) {
            // Pop only back to the pose we started from, then restore scissor and lighting before rethrowing.
            while (graphics.pose().last() != savedPose) graphics.pose().popPose();
            graphics.disableScissor(); Lighting.setupFor3DItems(); throw rendering;
        } finally {
            dispatcher.overrideCameraOrientation(camera);
            dispatcher.setRenderShadow(shadow);
            // Leaves the pet facing front for the next frame, whatever the render changed.
            pet.setYRot(0F); pet.setXRot(0F); pet.yBodyRot = 0F; pet.yHeadRot = 0F; pet.yHeadRotO = 0F;
        }
    }
}
