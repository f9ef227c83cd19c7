/*
 * Draws the star and magnifier icons. Each call sets the tint, enables default alpha blending,
 * blits the whole source texture scaled into a size×size square, then disables blending and resets
 * the tint to white. The star picks its texture from the size threshold and the filled flag.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * HD 图标贴图（星形收藏 / 放大镜详情）。
 * <p>
 * size ≥ 8 时星形使用 {@code _lg} 后缀的 36×36 贴图，否则使用 28×28 贴图。
 */
public final class HdIcons {
    private HdIcons() {}

    private static final ResourceLocation STAR_OFF = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/star_off.png");
    private static final ResourceLocation STAR_ON = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/star_on.png");
    private static final int STAR_SMALL_TEX = 28;
    private static final ResourceLocation STAR_OFF_LG = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/star_off_lg.png");
    private static final ResourceLocation STAR_ON_LG = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/star_on_lg.png");
    private static final int STAR_LARGE_TEX = 36;
    /**
     * Example: size 8 uses the 36×36 textures, while size 7 uses the 28×28 ones.
     */
    private static final int LARGE_FROM = 8;

    /** 星形：size × size，按 tint 着色。 */
    public static void star(GuiGraphics g, int x, int y, int size, boolean filled, int tint) {
        // Returning before tinting leaves render state untouched for empty sizes.
        if (size <= 0) return;
        boolean large = size >= LARGE_FROM;
        ResourceLocation tex = large ? (filled ? STAR_ON_LG : STAR_OFF_LG) : (filled ? STAR_ON : STAR_OFF);
        int src = large ? STAR_LARGE_TEX : STAR_SMALL_TEX;
        HdDraw.tint(g, tint);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Region and texture size are both src, so the full image is sampled and stretched to
        // size.
        g.blit(tex, x, y, size, size, 0, 0, src, src, src, src);
        RenderSystem.disableBlend();
        HdDraw.resetTint(g);
    }

    private static final ResourceLocation MAGNIFY = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/icons/btn_detail.png");
    private static final int MAGNIFY_TEX = 36;

    /** 放大镜贴图（size 像素见方，tint 着色）。 */
    public static void magnify(GuiGraphics g, int x, int y, int size, int tint) {
        // Same early return as star, so no tint or blend state is changed.
        if (size <= 0) return;
        HdDraw.tint(g, tint);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(MAGNIFY, x, y, size, size, 0, 0, MAGNIFY_TEX, MAGNIFY_TEX, MAGNIFY_TEX, MAGNIFY_TEX);
        RenderSystem.disableBlend();
        HdDraw.resetTint(g);
    }
}
