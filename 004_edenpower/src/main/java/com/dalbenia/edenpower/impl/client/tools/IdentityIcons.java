/*
 * Resolves identity ids to icon textures and draws them. For each id, whether the file exists is
 * checked once through the resource manager and cached in PRESENT. The resulting location is
 * cached in PATHS only when the file exists. drawProfession draws that texture if present;
 * otherwise it draws the identity's item stack, scaled from 16 pixels to the requested size.
 * Callers may pass null graphics or identities; those calls draw nothing.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dalbenia.edenpower.impl.identity.Identity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 身份图标：优先使用 <code>assets/eden_power/textures/gui/identity_icons/&lt;id&gt;.png</code>，
 * 贴图不存在时回退为身份的物品图标。
 */
public final class IdentityIcons {
    private IdentityIcons() {}

    /**
     * The blit samples this full square, scaled to the requested size.
     */
    private static final int TEX_SIZE = 64; // 贴图 64×64
    private static final String DIR = "textures/gui/identity_icons/";

    /**
     * Built eagerly and returned without any existence check.
     */
    private static final ResourceLocation PROFICIENCY = texture("proficiency");
    private static final ResourceLocation WISDOM_LIGHT = texture("wisdom_light");

    // 缓存贴图路径与存在性检查结果
    private static final Map<String, ResourceLocation> PATHS = new HashMap<>();
    /**
     * Caches false results as well as true ones, and nothing here clears it, so the first answer
     * per id stays.
     */
    private static final Map<String, Boolean> PRESENT = new HashMap<>();

    /** proficiency 图标。 */
    public static ResourceLocation proficiency() { return PROFICIENCY; }

    /** wisdom_light 图标。 */
    public static ResourceLocation wisdomLight() { return WISDOM_LIGHT; }

    /** 身份对应的图标贴图，不存在时为 null。 */
    public static @Nullable ResourceLocation of(@Nullable Identity id) {
        // A null identity maps to null, which makes drawProfession fall back to the item icon.
        return id == null ? null : of(id.getId());
    }

    /** 身份 id 对应的图标贴图，资源不存在时为 null。 */
    public static @Nullable ResourceLocation of(String professionId) {
        // Existence is checked first, so PATHS only ever holds ids whose file exists.
        return isPresent(professionId) ? PATHS.computeIfAbsent(professionId, IdentityIcons::texture) : null;
    }

    /** 在 (x, y) 处绘制 {@code size}×{@code size} 的图标贴图。 */
    public static void draw(@Nullable GuiGraphics g, @Nullable ResourceLocation texture, int x, int y, int size) {
        // A null texture is a normal case: of returns null for identities without an icon file.
        if (g == null || texture == null || size <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(texture, x, y, size, size, 0, 0, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
        RenderSystem.disableBlend();
    }

    /** 绘制身份图标；无贴图时按 size 缩放绘制物品图标。 */
    public static void drawProfession(@Nullable GuiGraphics g, @Nullable Identity id, int x, int y, int size) {
        if (g == null || id == null) return;
        ResourceLocation tex = of(id);
        if (tex != null) { draw(g, tex, x, y, size); return; }
        // Example: size 32 gives a scale of 2.0, so the 16×16 item fills 32×32.
        ItemStack stack = id.iconStack(); // 物品图标原生 16×16，缩放到 size
        g.pose().pushPose();
        // The translation comes first, so the item drawn at the origin lands at (x, y) after
        // scaling.
        g.pose().translate(x, y, 0);
        g.pose().scale(size / 16f, size / 16f, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    /** 检查图标资源是否存在，结果缓存。 */
    private static boolean isPresent(String professionId) {
        // Only the first lookup per id reaches the resource manager.
        return PRESENT.computeIfAbsent(professionId, id ->
                Minecraft.getInstance().getResourceManager().getResource(texture(id)).isPresent());
    }

    private static ResourceLocation texture(String professionId) {
        return ResourceLocation.fromNamespaceAndPath("eden_power", DIR + professionId + ".png");
    }
}
