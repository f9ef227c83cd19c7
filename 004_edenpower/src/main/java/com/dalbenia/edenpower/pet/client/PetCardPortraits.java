package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.render.EntityPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.EntityPreviewScale;
import com.dalbenia.edenpower.impl.client.render.WorldPreviewScalePreferences;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Pet card portraits: one shared user-scale store, a portrait renderer keyed
 * by entity type id, and the card-widget Z layers.
 */
final class PetCardPortraits {
    /** Layer for the fallback glyph when no portrait renders. */
    static final float PREVIEW_Z = 1050.0F;
    /** Fixed layer for ordinary card text, icons and buttons. */
    static final float CARD_FRONT_Z = 1060.0F;
    /**
     * One store shared by every card; scale is kept per entity type, so all pets of one type share
     * it.
     */
    private static final EntityPreviewScale USER_SCALE = new EntityPreviewScale();
    // Hydrate the shared scale store from the saved pet preferences.
    static {
        USER_SCALE.installPersistence(WorldPreviewScalePreferences.pets());
    }

    static boolean render(GuiGraphics g, String type, int x, int y, int size) {
        // Runs on every portrait draw, before the scale is read.
        USER_SCALE.flushPendingUserScale();
        var entityType = resolve(type);
        // False when nothing was drawn; the card then draws its fallback glyph.
        return EntityPreviewRenderer.renderCardPortrait(g, entityType, x, y, size, USER_SCALE.userScale(entityType));
    }

    static float userScale(String type) {
        return USER_SCALE.userScale(resolve(type));
    }

    static boolean adjustUserScale(String type, double delta) {
        return USER_SCALE.adjustUserScale(resolve(type), delta);
    }

    static void installScalePersistence(EntityPreviewScale.Persistence persistence) {
        USER_SCALE.installPersistence(persistence);
    }

    static void endSession() {
        USER_SCALE.endSession();
    }

    /**
     * Unparseable ids and unregistered types both resolve to null, which is passed on as is.
     */
    private static EntityType<?> resolve(String type) {
        ResourceLocation location = ResourceLocation.tryParse(type);
        return location == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
    }

    private PetCardPortraits() {
    }
}
