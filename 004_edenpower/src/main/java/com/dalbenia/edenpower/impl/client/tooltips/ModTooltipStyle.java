/*
 * Static drawing helpers for the mod's client screens: solid-color boxes and panels, stretched
 * textured plates, tinted icon buttons and switches, sliced tab and outline textures, and a fading
 * divider built from raw vertices. Most methods return early on a non-positive size. Many then
 * follow one pattern: pick tint multipliers from hover, selection or enabled flags, call
 * HdDraw.tint, blit a texture whose full texel size is passed as both source region and texture
 * size so the whole image stretches to the target, and call HdDraw.resetTint. Some methods layer a
 * second draw on the base plate, such as the selection shade, the denied frame or the lighten
 * overlay, so that second draw must come after the plate.
 */
package com.dalbenia.edenpower.impl.client.tooltips;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.tools.HdDraw;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class ModTooltipStyle {

    /**
     * Colors are packed ARGB ints with alpha in the top byte. Apart from HOVER_LIGHTEN, every
     * color constant in this class has alpha 0xFF, so a fill with one fully covers what lies
     * beneath it.
     */
    public static final int BACKGROUND = 0xFF140F09;
    public static final int BACKGROUND_ACTIVE = 0xFF2A2009;
    public static final int BORDER_START = 0xFFE3D4AE;
    public static final int BORDER_END = 0xFF9F8A61;
    public static final int BORDER_START_ACCENT = 0xFFD6AD55;
    public static final int BORDER_END_ACCENT = 0xFF8B6B25;

    /**
     * These OFF and DENIED pairs have the same shape as BORDER_START/BORDER_END, a top and a
     * bottom edge color, so they can be passed to drawBox or drawPanelBackground in place of the
     * default border.
     */
    public static final int BORDER_START_OFF = 0xFF7C7159;
    public static final int BORDER_END_OFF = 0xFF564C3B;
    public static final int BORDER_START_DENIED = 0xFFE0563C;
    public static final int BORDER_END_DENIED = 0xFF8B3222;

    public static final int TEXT = 0xFFFFFFFF;
    public static final int TEXT_ACCENT = 0xFFD6AD55;
    public static final int TEXT_MUTED = 0xFFA79878;

    public static final int SWITCH_ON = 0xFF55C255;
    public static final int SWITCH_ON_EDGE = 0xFF3E9E3E;
    public static final int SWITCH_OFF = 0xFFC25555;
    public static final int SWITCH_OFF_EDGE = 0xFF9E3E3E;
    public static final int SWITCH_KNOB = 0xFFE3E3E3;

    /**
     * The icon textures are ICON_TEX texels square. drawPointButton and drawArrowPointButton pass
     * that size as both source region and texture size, so the whole image is scaled to whatever
     * square size the caller asks for.
     */
    private static final ResourceLocation ICON_PLUS = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_plus.png");
    private static final ResourceLocation ICON_MINUS = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_minus.png");
    private static final ResourceLocation ICON_ZOOM_LEFT_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_zoom_left.png");
    private static final ResourceLocation ICON_ZOOM_RIGHT_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_zoom_right.png");
    private static final ResourceLocation SWITCH_ON_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/switch_on.png");
    private static final ResourceLocation SWITCH_OFF_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/switch_off.png");
    private static final int ICON_TEX = 28;

    /**
     * The switch images are 52 by 28 texels. drawSwitch stretches them to any w and h, so the
     * switch keeps its shape only when the caller uses about the same 52:28 ratio.
     */
    private static final int SWITCH_TEX_W = 52;
    private static final int SWITCH_TEX_H = 28;

    /**
     * These public textures are meant to be handed to drawToolbarButton as its icon, which blits
     * them using the PLAQUE_TEX_W by PLAQUE_TEX_H size. drawToolbarPageIndicator uses
     * PAGE_NUMBER_PLATE itself.
     */
    public static final ResourceLocation PAGE_NUMBER_PLATE = ResourceLocation.fromNamespaceAndPath("eden_power",
            "textures/gui/icons/btn_swap_plain.png");

    public static final ResourceLocation ICON_SORT_NAME = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_sort_name.png");
    public static final ResourceLocation ICON_CATEGORY = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_sort_custom.png");

    /**
     * Source size used by drawToolbarButton for every icon it is given, not only for one texture.
     */
    private static final int PLAQUE_TEX_W = 60;
    private static final int PLAQUE_TEX_H = 36;
    private static final ResourceLocation TOOLBAR_PLATE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/plate_toolbar.png");
    private static final int TOOLBAR_PLATE_W = 1048;
    private static final int TOOLBAR_PLATE_H = 80;
    private static final ResourceLocation SEARCH_PLATE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/plate_search.png");
    private static final int SEARCH_PLATE_W = 704;
    private static final int SEARCH_PLATE_H = 44;

    /**
     * drawTabPlate cuts 12-texel end caps from these 128-texel-wide images and stretches the 104
     * texels between them.
     */
    private static final ResourceLocation TAB_PLATE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/plate_tab.png");
    private static final ResourceLocation TAB_PLATE_ACTIVE = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/plate_tab_active.png");
    private static final int TAB_PLATE_W = 128;
    private static final int TAB_PLATE_H = 80;

    public static final int TAB_CAP = 3;

    public static final ResourceLocation PAGE_LEFT_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_page_left.png");
    public static final ResourceLocation PAGE_RIGHT_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/btn_page_right.png");
    private static final int PAGE_TEX_W = 40;
    private static final int PAGE_TEX_H = 52;

    private static final ResourceLocation TRI_UP_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/tri_up.png");
    private static final ResourceLocation TRI_DOWN_TEX = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/icons/tri_down.png");
    private static final int TRI_TEX = 28;

    public static final ResourceLocation CARD_OUTLINE_TEX = ResourceLocation
            .fromNamespaceAndPath("eden_power", "textures/gui/plate_card_outline.png");

    private static final ResourceLocation CARD_LIGHTEN_TEX = ResourceLocation
            .fromNamespaceAndPath("eden_power", "textures/gui/plate_lighten.png");

    /**
     * Shared square size of the outline and lighten textures. drawCardOutline slices it, and
     * drawCardLighten stretches it whole.
     */
    private static final int OVERLAY_TEX = 128;

    /**
     * OVERLAY_CAP texels map onto OVERLAY_CAP_DESIGN pixels, a 4:1 ratio. This is the same
     * texels-per-pixel ratio drawCategoryPanel uses.
     */
    private static final int OVERLAY_CAP = 12;

    private static final int OVERLAY_CAP_DESIGN = 3;


    /**
     * Channel multipliers passed to HdDraw.tint. Disabled scales red, green and blue alike to
     * 0.45. Hover keeps red at 1.0 and lowers green to 0.85 and blue to 0.5.
     */
    private static final float BUTTON_DISABLED_TINT = 0.45F;
    private static final float BUTTON_HOVER_R = 1.0F;
    private static final float BUTTON_HOVER_G = 0.85F;
    private static final float BUTTON_HOVER_B = 0.5F;

    public static final int XP_FILL_TOP = 0xFFE8D49A;
    public static final int XP_FILL_BOTTOM = 0xFF9C7C34;

    public static final int SCROLL_START = 0xFF8A7A5A;
    public static final int SCROLL_END = 0xFF574C38;
    public static final int SCROLL_START_HOVER = 0xFFD6C69C;
    public static final int SCROLL_END_HOVER = 0xFF9A8961;

    public static final int PADDING = 3;

    public static final int HOVER_LIGHTEN = 0x1FFFFFFF;

    public static final boolean SHOW_SCROLLBAR = false;

    /**
     * Frame-bordered plate textures. framePixels is the frame thickness that drawStatePlate
     * converts with HdDraw.px to inset its selection shade, so the shade stays inside the frame.
     */
    public enum PlateKind {
        CARD("textures/gui/plate_card.png", 256, 120, 8),
        ROW("textures/gui/plate_row.png", 516, 40, 4);

        private final ResourceLocation texture;
        private final int texWidth;
        private final int texHeight;
        private final int framePixels;

        PlateKind(String path, int texWidth, int texHeight, int framePixels) {
            this.texture = ResourceLocation.fromNamespaceAndPath("eden_power", path);
            this.texWidth = texWidth;
            this.texHeight = texHeight;
            this.framePixels = framePixels;
        }
    }

    /**
     * Plates without frame data. drawStatusPlate stretches the whole texture and chooses its tint
     * from a StatusPlateState.
     */
    public enum StatusPlateKind {
        XP_BAR("textures/gui/plate_xpbar.png", 280, 28),
        BUTTON("textures/gui/plate_button.png", 280, 60);

        private final ResourceLocation texture;
        private final int texWidth;
        private final int texHeight;

        StatusPlateKind(String path, int texWidth, int texHeight) {
            this.texture = ResourceLocation.fromNamespaceAndPath("eden_power", path);
            this.texWidth = texWidth;
            this.texHeight = texHeight;
        }
    }

    /**
     * NORMAL has no case of its own in drawStatusPlate and falls through to the default untinted
     * branch. DENIED is the only state that also draws deniedFrame.
     */
    public enum StatusPlateState {
        NORMAL,
        HOVER,
        DISABLED,
        DENIED
    }

    private ModTooltipStyle() {
    }

    /**
     * drawPanelPlate stretches the whole texture of any kind. drawCategoryPanel uses only RIGHT,
     * cropped by its UV offset.
     */
    public enum PanelKind {
        MAIN("textures/gui/panel_main.png", 1204, 696),
        LEFT("textures/gui/panel_left.png", 304, 696),
        RIGHT("textures/gui/panel_right.png", 304, 696);

        private final ResourceLocation texture;
        private final int texWidth;
        private final int texHeight;

        PanelKind(String path, int texWidth, int texHeight) {
            this.texture = ResourceLocation.fromNamespaceAndPath("eden_power", path);
            this.texWidth = texWidth;
            this.texHeight = texHeight;
        }
    }

    /**
     * The three opaque fills are each inset by 1 pixel and drawn outer first, so each later fill
     * covers all but a 1-pixel ring of the one before. The blit at inset 3 then covers all but a
     * 1-pixel ring of the third fill.
     */
    public static void drawCategoryPanel(GuiGraphics guiGraphics, int x, int y,
                                         int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFFC9A55C);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF070604);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFF3E0A0);
        // The texture sits inside three nested 1-pixel rings and samples 4 texels per screen
        // pixel, capped at the texels left past the offset. The UV offset of 12 equals the 3-pixel
        // inset times 4. For width 100 the blit is 94 pixels wide and stretches 292 texels from u=12.
        guiGraphics.blit(PanelKind.RIGHT.texture, x + 3, y + 3, width - 6, height - 6,
                12.0F, 12.0F, Math.min((width - 6) * 4, PanelKind.RIGHT.texWidth - 12),
                Math.min((height - 6) * 4, PanelKind.RIGHT.texHeight - 12),
                PanelKind.RIGHT.texWidth, PanelKind.RIGHT.texHeight);
    }

    /**
     * Draws the whole panel texture scaled to width by height. No slicing is done, so the frame
     * thickens or thins with the target size.
     */
    public static void drawPanelPlate(GuiGraphics guiGraphics, int x, int y, int width, int height,
                                      PanelKind kind) {
        if (width <= 0 || height <= 0) {
            return;
        }
        guiGraphics.blit(kind.texture, x, y, width, height, 0.0F, 0.0F,
                kind.texWidth, kind.texHeight, kind.texWidth, kind.texHeight);
    }

    /**
     * Vanilla's tooltip renderer paints its frame outward from the rectangle it receives, so the
     * rectangle is shrunk by 3 on each side to keep the frame near x..x+width. BACKGROUND is
     * passed as both gradient ends, which gives a flat fill, while the border runs from
     * borderStart to borderEnd. Math.max keeps the content at least 1 pixel: width 4 gives
     * contentW 1, not -2.
     */
    public static void drawPanelBackground(GuiGraphics guiGraphics, int x, int y,
                                            int width, int height, int z,
                                            int borderStart, int borderEnd) {
        int contentW = Math.max(1, width - 6);
        int contentH = Math.max(1, height - 6);
        TooltipRenderUtil.renderTooltipBackground(guiGraphics,
                x + 3, y + 3,
                contentW, contentH, z,
                ModTooltipStyle.BACKGROUND, ModTooltipStyle.BACKGROUND,
                borderStart, borderEnd);
    }

    /**
     * Same panel with the default BORDER_START to BORDER_END border.
     */
    public static void drawPanelBackground(GuiGraphics graphics, int x, int y,
                                           int width, int height, int z) {
        drawPanelBackground(graphics, x, y, width, height, z, BORDER_START, BORDER_END);
    }

    /**
     * The drawBox overloads all funnel into the eight-argument form, filling in BACKGROUND,
     * BORDER_START and BORDER_END for whatever is not given. One extra int means a background
     * color; two extra ints mean the top and bottom edge colors.
     */
    public static void drawBox(GuiGraphics gui, int x, int y, int w, int h) {
        drawBox(gui, x, y, w, h, BORDER_START, BORDER_END);
    }

    public static void drawBox(GuiGraphics gui, int x, int y, int w, int h, int background) {
        drawBox(gui, x, y, w, h, background, BORDER_START, BORDER_END);
    }

    public static void drawBox(GuiGraphics gui, int x, int y, int w, int h, int topEdge, int bottomEdge) {
        drawBox(gui, x, y, w, h, BACKGROUND, topEdge, bottomEdge);
    }

    public static void drawBox(GuiGraphics gui, int x, int y, int w, int h,
                               int background, int topEdge, int bottomEdge) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A box 2 pixels or less in either direction has no interior, so it becomes one solid fill
        // in topEdge. background and bottomEdge are then unused; for example, w=10, h=2 gives a
        // plain 10x2 strip.
        if (w <= 2 || h <= 2) {
            gui.fill(x, y, x + w, y + h, topEdge);
            return;
        }
        // The background goes down first and the hairline outline on top of it. Drawing them the
        // other way round would cover the outline.
        gui.fill(x, y, x + w, y + h, background);
        HdDraw.hairRect(gui, x, y, w, h, 0, topEdge, bottomEdge);
    }

    // Horizontal hairline fading from transparent at both ends to full alpha in the middle.
    public static void drawFadingDivider(GuiGraphics gui, double x1, double x2, double y, int midColor) {
        if (x2 <= x1) {
            return;
        }
        // Splits midColor into its RGB and alpha parts. The ends get alpha 0, the 5% stops get two
        // thirds of the alpha, and the middle gets all of it. With a=255, c1 and cp2 get alpha
        // 170. Math.max keeps the stop alpha at least 1, so a=1 gives 1, not 0.
        int rgb = midColor & 0x00FFFFFF;
        int a = (midColor >>> 24) & 0xFF;
        int c0 = rgb;
        int c1 = rgb | (Math.max(1, a * 2 / 3) << 24);
        int cM = rgb | (a << 24);
        int cp2 = rgb | (Math.max(1, a * 2 / 3) << 24);
        int cend = rgb;

        // Stop positions for x1=0, x2=100: xp1=5, xm=50, xp2=95. The fade is steep over the outer
        // 5% and gentle across the rest.
        double w = x2 - x1;
        double xp1 = x1 + w * 0.05;
        double xm = x1 + w * 0.5;
        double xp2 = x2 - w * 0.05;

        // The divider's height comes from HdDraw.hair(). It is the y to y+t span of every quad
        // below.
        double t = HdDraw.hair();

        // Blending must be on for the per-vertex alpha to fade. The position-color shader matches
        // the vertex format, which has no texture coordinates. The pose matrix makes the quads
        // follow any translate or scale already pushed on gui.
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = gui.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Four quads of four vertices each: left-top, left-bottom, right-bottom, right-top.
        // Neighbouring quads repeat the shared x with the same color, so the colors blend smoothly
        // across the joins.
        buffer.addVertex(matrix, (float) x1, (float) y, 0).setColor(c0);
        buffer.addVertex(matrix, (float) x1, (float) (y + t), 0).setColor(c0);
        buffer.addVertex(matrix, (float) xp1, (float) (y + t), 0).setColor(c1);
        buffer.addVertex(matrix, (float) xp1, (float) y, 0).setColor(c1);
        buffer.addVertex(matrix, (float) xp1, (float) y, 0).setColor(c1);
        buffer.addVertex(matrix, (float) xp1, (float) (y + t), 0).setColor(c1);
        buffer.addVertex(matrix, (float) xm, (float) (y + t), 0).setColor(cM);
        buffer.addVertex(matrix, (float) xm, (float) y, 0).setColor(cM);
        buffer.addVertex(matrix, (float) xm, (float) y, 0).setColor(cM);
        buffer.addVertex(matrix, (float) xm, (float) (y + t), 0).setColor(cM);
        buffer.addVertex(matrix, (float) xp2, (float) (y + t), 0).setColor(cp2);
        buffer.addVertex(matrix, (float) xp2, (float) y, 0).setColor(cp2);
        buffer.addVertex(matrix, (float) xp2, (float) y, 0).setColor(cp2);
        buffer.addVertex(matrix, (float) xp2, (float) (y + t), 0).setColor(cp2);
        buffer.addVertex(matrix, (float) x2, (float) (y + t), 0).setColor(cend);
        buffer.addVertex(matrix, (float) x2, (float) y, 0).setColor(cend);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
    }

    public static void drawStateBox(GuiGraphics gui, int x, int y, int w, int h,
                                    boolean vivid, boolean selected, boolean enabled) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // selected alone is enough for the active color, but vivid counts only when enabled. For
        // example, vivid=true and enabled=false gives BACKGROUND. Only the background is filled;
        // no border is drawn.
        int bg = (selected || (vivid && enabled)) ? BACKGROUND_ACTIVE : BACKGROUND;
        gui.fill(x, y, x + w, y + h, bg);
    }

    public static void drawStatePlate(GuiGraphics gui, int x, int y, int w, int h,
                                       ModTooltipStyle.PlateKind kind,
                                       boolean hovered, boolean selected, boolean enabled) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Disabled takes priority over selected, and hovered plays no part in the tint. It only
        // adds the lighten overlay below.
        if (!enabled) {
            HdDraw.tint(gui, 0.52F, 0.52F, 0.54F, 1.0F);
        } else if (selected) {
            HdDraw.tint(gui, 1.0F, 0.9F, 0.66F, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(kind.texture, x, y, w, h, 0.0F, 0.0F,
                kind.texWidth, kind.texHeight, kind.texWidth, kind.texHeight);
        HdDraw.resetTint(gui);

        // Darken the area inside the plate frame when selected.
        double ins = HdDraw.px(kind.framePixels);
        // The shade is drawn only if the two frame insets leave a positive interior. If the frame
        // insets meet or cross, only the tinted plate is shown. 0x88241B08 has alpha 0x88, so the
        // plate shows through the shade.
        if (selected && w > 2 * ins && h > 2 * ins) {
            HdDraw.fill(gui, x + ins, y + ins, x + w - ins, y + h - ins,
                    0x88241B08);
        }

        // The overlay comes after the blit and after the shade, so it lightens both.
        if (hovered) {
            drawCardLighten(gui, x, y, w, h);
        }
    }

    public static void drawPointButton(GuiGraphics gui, int x, int y, int size,
                                         boolean plus, boolean hovered, boolean enabled) {
        if (size <= 0) {
            return;
        }
        // Disabled wins over hovered, so a disabled button never shows the hover tint.
        if (!enabled) {
            HdDraw.tint(gui, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, 1.0F);
        } else if (hovered) {
            HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(plus ? ICON_PLUS : ICON_MINUS, x, y, size, size, 0.0F, 0.0F,
                ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        HdDraw.resetTint(gui);
    }

    /**
     * Same tint rules as drawPointButton; right selects the right zoom arrow over the left one.
     */
    public static void drawArrowPointButton(GuiGraphics gui, int x, int y, int size,
                                             boolean right, boolean hovered, boolean enabled) {
        if (size <= 0) {
            return;
        }
        if (!enabled) {
            HdDraw.tint(gui, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, 1.0F);
        } else if (hovered) {
            HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(right ? ICON_ZOOM_RIGHT_TEX : ICON_ZOOM_LEFT_TEX, x, y, size, size, 0.0F, 0.0F,
                ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        HdDraw.resetTint(gui);
    }

    /**
     * The plate is always drawn untinted, with hovered=false and enabled=true, even when the label
     * is then skipped for being empty or having no room.
     */
    public static void drawToolbarPageIndicator(GuiGraphics gui, Font font,
                                                 int x, int y, int w, int h, String text) {
        drawToolbarButton(gui, x, y, w, h, PAGE_NUMBER_PLATE, false, true);
        int maxInner = w - 2;
        int innerH = h - 2;
        if (maxInner <= 0 || innerH <= 0 || text.isEmpty()) {
            return;
        }
        // Scale the label down so it fits inside the plate, centered.
        int textW = font.width(text);
        // The label scale is capped at 0.65 and also at the width fit and the height fit, treating
        // the label as 7 pixels tall. For example, textW=24, w=30, h=12 gives maxInner=28 and
        // innerH=10. The fits are 1.17 and 1.43, so the scale is 0.65. That gives tx=x+7.2 and
        // ty≈y+3.7.
        float scale = Math.min(0.65F,
                Math.min((float) maxInner / Math.max(1, textW), innerH / 7.0F));
        // popPose sits in finally so the pose stack stays balanced even if drawString throws. An
        // unbalanced stack would offset everything drawn after this call.
        gui.pose().pushPose();
        try {
            float tx = x + 1 + (maxInner - textW * scale) / 2.0F;
            float ty = y + 1 + (innerH - 7.0F * scale) / 2.0F;
            gui.pose().translate(tx, ty, 0.0F);
            gui.pose().scale(scale, scale, 1.0F);
            gui.drawString(font, text, 0, 0, 0xFFECE2CA, false);
        } finally {
            gui.pose().popPose();
        }
    }

    /**
     * Whatever icon is passed is sampled with the PLAQUE_TEX_W by PLAQUE_TEX_H size. The tint
     * rules are the same as for the other buttons.
     */
    public static void drawToolbarButton(GuiGraphics gui, int x, int y, int w, int h,
                                          ResourceLocation icon, boolean hovered, boolean enabled) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!enabled) {
            HdDraw.tint(gui, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, 1.0F);
        } else if (hovered) {
            HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(icon, x, y, w, h, 0.0F, 0.0F, PLAQUE_TEX_W, PLAQUE_TEX_H, PLAQUE_TEX_W, PLAQUE_TEX_H);
        HdDraw.resetTint(gui);
    }

    /**
     * on chooses between two whole textures; no knob is drawn separately. Disabled again takes
     * priority over hovered.
     */
    public static void drawSwitch(GuiGraphics gui, int x, int y, int w, int h,
                                   boolean on, boolean hovered, boolean enabled) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!enabled) {
            HdDraw.tint(gui, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, 1.0F);
        } else if (hovered) {
            HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(on ? SWITCH_ON_TEX : SWITCH_OFF_TEX, x, y, w, h, 0.0F, 0.0F,
                SWITCH_TEX_W, SWITCH_TEX_H, SWITCH_TEX_W, SWITCH_TEX_H);
        HdDraw.resetTint(gui);
    }

    /**
     * The state alone chooses the tint: hover and disabled use the shared button multipliers, and
     * DENIED lowers green to 0.58 and blue to 0.48.
     */
    public static void drawStatusPlate(GuiGraphics gui, int x, int y, int w, int h,
                                        StatusPlateKind kind, StatusPlateState state) {
        if (w <= 0 || h <= 0) {
            return;
        }
        switch (state) {
            case HOVER -> HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
            case DISABLED -> HdDraw.tint(gui, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, BUTTON_DISABLED_TINT, 1.0F);
            case DENIED -> HdDraw.tint(gui, 1.0F, 0.58F, 0.48F, 1.0F);
            default -> HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(kind.texture, x, y, w, h, 0.0F, 0.0F,
                kind.texWidth, kind.texHeight, kind.texWidth, kind.texHeight);
        HdDraw.resetTint(gui);
        // The denied frame comes after the tinted plate so it lies on top of it.
        if (state == StatusPlateState.DENIED) {
            deniedFrame(gui, x, y, w, h);
        }
    }

    /**
     * The bottom and right lines start t inside the far edge, so all four hairlines fall within
     * x..x+w by y..y+h. The color literal equals BORDER_START_DENIED.
     */
    private static void deniedFrame(GuiGraphics gui, int x, int y, int w, int h) {
        int red = 0xFFE0563C;
        double t = HdDraw.px(1);
        HdDraw.hairH(gui, x, x + w, y, 0, 1, red);
        HdDraw.hairH(gui, x, x + w, y + h - t, 0, 1, red);
        HdDraw.hairV(gui, y, y + h, x, 0, 1, red);
        HdDraw.hairV(gui, y, y + h, x + w - t, 0, 1, red);
    }

    /**
     * resetTint is called before this blit, not after it, so the plate is drawn with no tint of
     * its own.
     */
    public static void drawToolbarPlate(GuiGraphics gui, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        HdDraw.resetTint(gui);
        gui.blit(TOOLBAR_PLATE, x, y, w, h, 0.0F, 0.0F,
                TOOLBAR_PLATE_W, TOOLBAR_PLATE_H, TOOLBAR_PLATE_W, TOOLBAR_PLATE_H);
    }

    /**
     * Same as drawToolbarPlate, using the search plate texture and its 704 by 44 source size.
     */
    public static void drawSearchPlate(GuiGraphics gui, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        HdDraw.resetTint(gui);
        gui.blit(SEARCH_PLATE, x, y, w, h, 0.0F, 0.0F,
                SEARCH_PLATE_W, SEARCH_PLATE_H, SEARCH_PLATE_W, SEARCH_PLATE_H);
    }

    /**
     * selected only chooses the texture; hovered only adds the lighten overlay after the plate.
     */
    public static void drawTabPlate(GuiGraphics gui, int x, int y, int w, int h,
                                     boolean selected, boolean hovered) {
        if (w <= 0 || h <= 0) {
            return;
        }
        ResourceLocation plate = selected ? TAB_PLATE_ACTIVE : TAB_PLATE;
        HdDraw.resetTint(gui);
        // Three-slice: fixed-width end caps, stretched middle.
        int cap = 12;
        int mid = TAB_PLATE_W - cap * 2;
        // Tabs up to 6 pixels wide have no room for two 3-pixel caps, so the whole texture is
        // stretched. Otherwise w=40 gives two 3-pixel caps, each squeezed from 12 texels, and a
        // 34-pixel middle stretched from texels 12 to 116.
        if (w <= 6) {
            gui.blit(plate, x, y, w, h, 0, 0, TAB_PLATE_W, TAB_PLATE_H, TAB_PLATE_W, TAB_PLATE_H);
        } else {
            gui.blit(plate, x, y, 3, h, 0, 0, cap, TAB_PLATE_H, TAB_PLATE_W, TAB_PLATE_H);
            gui.blit(plate, x + 3, y, w - 6, h, cap, 0, mid, TAB_PLATE_H, TAB_PLATE_W, TAB_PLATE_H);
            gui.blit(plate, x + w - 3, y, 3, h, TAB_PLATE_W - cap, 0, cap, TAB_PLATE_H, TAB_PLATE_W, TAB_PLATE_H);
        }
        HdDraw.resetTint(gui);
        if (hovered) {
            drawCardLighten(gui, x, y, w, h);
        }
    }

    /**
     * Page arrows have no disabled state; only hover changes the tint.
     */
    public static void drawPageArrowButton(GuiGraphics gui, int x, int y, int w, int h,
                                            boolean right, boolean hovered) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (hovered) {
            HdDraw.tint(gui, BUTTON_HOVER_R, BUTTON_HOVER_G, BUTTON_HOVER_B, 1.0F);
        } else {
            HdDraw.tint(gui, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        gui.blit(right ? PAGE_RIGHT_TEX : PAGE_LEFT_TEX, x, y, w, h, 0.0F, 0.0F,
                PAGE_TEX_W, PAGE_TEX_H, PAGE_TEX_W, PAGE_TEX_H);
        HdDraw.resetTint(gui);
    }

    /**
     * The triangle is centred on cx by integer halving. size=9 and cx=20 place it from x=16 to
     * x=25.
     */
    public static void drawTriangle(GuiGraphics gui, int cx, int y, int size, boolean up, int color) {
        if (size <= 0) {
            return;
        }
        tint(gui, color);
        gui.blit(up ? TRI_UP_TEX : TRI_DOWN_TEX, cx - size / 2, y, size, size,
                0.0F, 0.0F, TRI_TEX, TRI_TEX, TRI_TEX, TRI_TEX);
        HdDraw.resetTint(gui);
    }

    public static void drawCardOutline(GuiGraphics gui, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The outline texture is tinted by the packed ARGB color, so one texture serves every
        // outline color.
        tint(gui, color);
        // Nine-slice: source corners are OVERLAY_CAP texels, drawn at OVERLAY_CAP_DESIGN pixels.
        int d = OVERLAY_CAP_DESIGN;
        int cap = OVERLAY_CAP;
        int edge = OVERLAY_TEX - cap * 2;
        // Only the four corners and four edges are drawn; the centre slice is never blitted, so
        // the card's interior is left as it was. For w=50, h=30: the corners are 3x3, the top and
        // bottom edges are 44 wide, and the side edges are 24 tall.
        if (w > d * 2 && h > d * 2) {
            blitOverlaySlice(gui, x, y, d, d, 0, 0, cap, cap);
            blitOverlaySlice(gui, x + w - d, y, d, d, OVERLAY_TEX - cap, 0, cap, cap);
            blitOverlaySlice(gui, x, y + h - d, d, d, 0, OVERLAY_TEX - cap, cap, cap);
            blitOverlaySlice(gui, x + w - d, y + h - d, d, d, OVERLAY_TEX - cap, OVERLAY_TEX - cap, cap, cap);
            blitOverlaySlice(gui, x + d, y, w - d * 2, d, cap, 0, edge, cap);
            blitOverlaySlice(gui, x + d, y + h - d, w - d * 2, d, cap, OVERLAY_TEX - cap, edge, cap);
            blitOverlaySlice(gui, x, y + d, d, h - d * 2, 0, cap, cap, edge);
            blitOverlaySlice(gui, x + w - d, y + d, d, h - d * 2, OVERLAY_TEX - cap, cap, cap, edge);
        } else {
            gui.blit(CARD_OUTLINE_TEX, x, y, w, h, 0.0F, 0.0F,
                    OVERLAY_TEX, OVERLAY_TEX, OVERLAY_TEX, OVERLAY_TEX);
        }
        HdDraw.resetTint(gui);
    }

    /**
     * Blits one region of the outline texture, giving the full OVERLAY_TEX size so that the source
     * coordinates are in texels.
     */
    private static void blitOverlaySlice(GuiGraphics gui, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
        gui.blit(CARD_OUTLINE_TEX, x, y, w, h, srcX, srcY, srcW, srcH, OVERLAY_TEX, OVERLAY_TEX);
    }

    /**
     * Blending with the default function lets the texture's alpha lighten what is below it. The
     * finally block turns blending off even if the blit throws, whatever its state was before the
     * call.
     */
    public static void drawCardLighten(GuiGraphics gui, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        HdDraw.resetTint(gui);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            gui.blit(CARD_LIGHTEN_TEX, x, y, w, h, 0.0F, 0.0F, OVERLAY_TEX, OVERLAY_TEX, OVERLAY_TEX, OVERLAY_TEX);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    /**
     * Forwards a packed ARGB color to the HdDraw.tint overload that takes an int.
     */
    private static void tint(GuiGraphics gui, int argb) {
        HdDraw.tint(gui, argb);
    }

    public static void drawScrollBar(GuiGraphics graphics, int x, int y, int width,
                                     int height, boolean hovering) {
    }
}
