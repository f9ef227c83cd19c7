/*
 * Static front for mob portraits that delegates drawing, rotation and frame timing to
 * EntityPreviewRenderer and adds one shared EntityPreviewScale holding a per-type user scale. That
 * scale gets bestiary persistence from WorldPreviewScalePreferences at class load, and
 * installScalePersistence can install another. Both portrait methods flush the pending user scale
 * before drawing, but only card portraits pass the type's scale along. clearCache ends the scale
 * session before the preview cache is cleared.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Mob portrait rendering with a per-type user scale, delegating to {@link EntityPreviewRenderer}.
 */
public final class MobPreviewRenderer {
    public static final float PREVIEW_Z = 1050F;
    public static final float TOOLTIP_LIFT_Z = 800F;
    public static final float CARD_FRONT_Z = 1060F;

    public static final float USER_SCALE_MIN = 0.5F;
    public static final float USER_SCALE_MAX = 2F;
    public static final float USER_SCALE_STEP = 0.1F;

    /** Per-type mouse-wheel preview scale. */
    private static final EntityPreviewScale USER_SCALE = new EntityPreviewScale();

    static {
        // Runs once when the class loads, before any of its static methods can run.
        USER_SCALE.installPersistence(WorldPreviewScalePreferences.bestiary());
    }

    public static void installScalePersistence(EntityPreviewScale.Persistence persistence) {
        USER_SCALE.installPersistence(persistence);
    }

    public static void renderCardPortrait(GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY,
            int slotSize) {
        USER_SCALE.flushPendingUserScale();
        EntityPreviewRenderer.renderCardPortrait(graphics, type, slotX, slotY, slotSize, userScale(type));
    }

    public static void renderTooltipPortrait(GuiGraphics graphics, @Nullable EntityType<?> type, int slotX, int slotY,
            int slotSize) {
        // The flush happens here too, although tooltip portraits are drawn without a user scale.
        USER_SCALE.flushPendingUserScale();
        EntityPreviewRenderer.renderTooltipPortrait(graphics, type, slotX, slotY, slotSize);
    }

    public static float userScale(@Nullable EntityType<?> type) {
        return USER_SCALE.userScale(type);
    }

    /**
     * The result comes straight from the scale object; a null type is passed on unchanged.
     */
    public static boolean adjustUserScale(@Nullable EntityType<?> type, double scrollDelta) {
        return USER_SCALE.adjustUserScale(type, scrollDelta);
    }

    public static void toggleRotationPaused() {
        EntityPreviewRenderer.toggleRotationPaused();
    }

    public static boolean isRotationPaused() {
        return EntityPreviewRenderer.isRotationPaused();
    }

    public static void beginFrame(@Nullable DeltaTracker deltaTracker) {
        EntityPreviewRenderer.beginFrame(deltaTracker);
    }

    public static void clearCache() {
        USER_SCALE.endSession();
        EntityPreviewRenderer.clearCache();
    }

    private MobPreviewRenderer() {}
}
