package com.dalbenia.edenpower.impl.client.tools;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * 本 Mod 自建界面的视口.
 * <p>
 * design 坐标经 screen = origin + design·scale 线性映射到屏幕坐标.
 */
public final class UiViewport {

    private static boolean active = false;
    private static float originX = 0f;
    private static float originY = 0f;
    private static float scale = 1f;
    private static int designWidth = 0;
    private static int designHeight = 0;

    /** tooltip 的限定范围(屏幕坐标),仅在视口激活时生效 */
    private static boolean tooltipClampActive = false;
    private static int tooltipClampLeft;
    private static int tooltipClampTop;
    private static int tooltipClampRight;
    private static int tooltipClampBottom;

    private UiViewport() {
    }

    public static void activate(float ox, float oy, float s, int windowWidth, int windowHeight) {
        originX = ox;
        originY = oy;
        scale = s;
        // The window area right of and below the origin, divided by scale and rounded up so the
        // design canvas reaches the window edge. Example: width 854, ox 27, s 1.5 gives
        // ceil(551.33) = 552.
        designWidth = (int) Math.ceil((windowWidth - ox) / s);
        designHeight = (int) Math.ceil((windowHeight - oy) / s);
        active = true;
    }

    public static void deactivate() {
        active = false;
        // Also drops the tooltip clamp, so the next activation starts without one.
        clearTooltipClamp();
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * 设置 tooltip 的限定范围并启用;调用方用完后应调用 clearTooltipClamp.
     */
    public static void setTooltipClamp(int minX, int minY, int maxX, int maxY) {
        tooltipClampLeft = minX;
        tooltipClampTop = minY;
        tooltipClampRight = maxX;
        tooltipClampBottom = maxY;
        tooltipClampActive = true;
    }

    public static void clearTooltipClamp() {
        tooltipClampActive = false;
    }

    public static boolean isTooltipClampActive() {
        // Clamp bounds are kept while inactive but apply only while the viewport is active.
        return active && tooltipClampActive;
    }

    public static ClientTooltipPositioner clampedTooltipPositioner() {
        return CLAMPED_POSITIONER;
    }

    /**
     * Vanilla-style tooltip placement (prefer the right side of the cursor, otherwise flip to the left),
     * followed by a clamp into the configured range as the final placement stage; when the tooltip is
     * larger than the range, the left/top edge wins.
     */
    private static Vector2ic clampTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY,
                                          int tooltipWidth, int tooltipHeight) {
        // 12 px right of and above the cursor. When that overflows, it flips left by 24 + width
        // but never past x = 4.
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + tooltipWidth > screenWidth) {
            x = Math.max(x - 24 - tooltipWidth, 4);
        }
        // Keeps a 3 px margin under the tooltip.
        if (y + tooltipHeight + 3 > screenHeight) {
            y = screenHeight - tooltipHeight - 3;
        }
        int minX = tooltipClampLeft;
        // maxX never drops below minX, so a tooltip wider than the range is pinned to the left
        // edge.
        int maxX = Math.max(minX, tooltipClampRight - tooltipWidth);
        int minY = tooltipClampTop;
        // Same 3 px bottom margin inside the clamp range. A taller tooltip is pinned to the top
        // edge.
        int maxY = Math.max(minY, tooltipClampBottom - tooltipHeight - 3);
        x = Math.max(minX, Math.min(maxX, x));
        y = Math.max(minY, Math.min(maxY, y));
        return new Vector2i(x, y);
    }

    public static int designGuiWidth() {
        return designWidth;
    }

    public static int designGuiHeight() {
        return designHeight;
    }

    /** design → screen,四舍五入到整数像素 */
    public static int screenX(double designX) {
        // Math.round on a float returns an int directly.
        return Math.round((float) (originX + designX * scale));
    }

    public static int screenY(double designY) {
        return Math.round((float) (originY + designY * scale));
    }

    /**
     * Convert a design-space scissor rectangle into screen space by mapping its edges separately.
     *
     * @return the screen-space rectangle, or the argument unchanged when it is null or the viewport is inactive
     */
    @Nullable
    public static ScreenRectangle toScreenScissor(@Nullable ScreenRectangle designRect) {
        if (designRect == null || !active) {
            return designRect;
        }
        // Rounding each edge separately keeps rectangles that share a design edge sharing a screen
        // edge. Example: left 10 and right 20 at scale 1.5 give 15 and 30.
        int left = screenX(designRect.left());
        int top = screenY(designRect.top());
        int right = screenX(designRect.right());
        int bottom = screenY(designRect.bottom());
        // Clamping to 0 keeps width and height non-negative.
        return new ScreenRectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    private static final ClientTooltipPositioner CLAMPED_POSITIONER = UiViewport::clampTooltip;
}
