/*
 * Swaps an item's render type for one that blends, so a fading item can be drawn with
 * transparency. Solid and cutout block sheets become the translucent item sheet. Other
 * entity-format types, except glint ones, are wrapped so that their own state is set up and
 * blending is turned on afterwards. Everything else passes through unchanged.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

/** 把物品渲染类型换成可混合半透明的形式，用于淡出效果。 */
public final class FadingItemRenderTypes {
    private FadingItemRenderTypes() {}

    public static RenderType fade(RenderType type) {
        if (type == Sheets.cutoutBlockSheet() || type == Sheets.solidBlockSheet()) {
            return Sheets.translucentItemSheet();
        }
        // Every call allocates a new wrapper; glint types fall through and stay unchanged.
        if (type.format() == DefaultVertexFormat.NEW_ENTITY && !isGlint(type)) {
            return new FadingRenderType(type);
        }
        return type;
    }

    private static boolean isGlint(RenderType type) {
        return type == RenderType.glint()
            || type == RenderType.glintTranslucent()
            || type == RenderType.entityGlint()
            || type == RenderType.entityGlintDirect()
            || type == RenderType.armorEntityGlint();
    }

    private static final class FadingRenderType extends RenderType {
        private final RenderType delegate;

        private FadingRenderType(RenderType delegate) {
            // Copies format, mode and buffer settings from the delegate and passes no-op state
            // hooks, since the overrides below do the state work.
            super("eden_power_fading", delegate.format(), delegate.mode(),
                delegate.bufferSize(), delegate.affectsCrumbling(),
                delegate.sortOnUpload(), () -> {}, () -> {});
            this.delegate = delegate;
        }

        @Override public void setupRenderState() {
            delegate.setupRenderState();
            // Blending is enabled after the delegate's setup, so it takes effect whatever the
            // delegate configured.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }

        @Override public void clearRenderState() {
            delegate.clearRenderState();
            // Blending is disabled only after the delegate's own cleanup has run.
            RenderSystem.disableBlend();
        }

        @Override public String toString() {
            return delegate.toString();
        }
    }
}
