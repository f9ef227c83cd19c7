package com.dalbenia.edenpower.impl.client.tooltips;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * 通用悬停提示渲染：可选图标 + 标题 + 正文行 + 可选提示（0.75 倍缩放）。
 * <p>
 * 结构:
 * <pre>
 *   ┌──┐  Title
 *   │🖼│
 *   └──┘
 *         ──────────
 *         description line
 *         description line
 *         hint
 * </pre>
 * <ul>
 *   <li>图标可选: 有图标则渲染图标盒 + 标题; 无图标则标题直接渲染在左上.</li>
 *   <li>首行永远是标题 ({@link ModTooltipData#lines()}{@code .get(0)}).</li>
 *   <li>其后若干行是正文, 正文前加入一段分割线.</li>
 *   <li>若 hint 非空, 在末尾追加一行缩放后的提示, 与上方内容之间留有间隔.</li>
 * </ul>
 */
public class ModTooltip implements ClientTooltipComponent {

    private static final int LINE_HEIGHT = 10;
    /** 图标盒区域的高度, 与 {@link TooltipDrawing#drawIconBox} 对齐; 仅有图标时使用. */
    private static final int ICON_HEADER_HEIGHT = 29;
    /** 无图标时标题区的高度. */
    private static final int TEXT_HEADER_HEIGHT = 11;
    /** 附加提示的缩放系数 (0.75). */
    private static final float HINT_SCALE = 0.75F;
    /** 提示框最小宽度. */
    private static final int MIN_WIDTH = 40;

    private final List<Component> lines;
    private final ResourceLocation icon;
    private final Component hint;

    public ModTooltip(@NotNull ModTooltipData data) {
        this.lines = data.lines();
        this.icon = data.icon();
        this.hint = data.hint();
    }

    private int bodyCount() {
        // Clamped at zero so an empty list counts as no body lines instead of -1.
        return Math.max(0, this.lines.size() - 1);
    }

    /** 图标盒或标题区的高度 (随 icon 是否为 null 切换). */
    private int headerHeight() {
        return this.icon != null ? ICON_HEADER_HEIGHT : TEXT_HEADER_HEIGHT;
    }

    @Override
    public int getHeight() {
        int h = headerHeight();
        // 正文 (间隔 + 分割线 + 每行 10 px). bodyCount()==0 时跳过.
        if (this.bodyCount() > 0) h += 6 + this.bodyCount() * LINE_HEIGHT;
        // 附加提示 (间隔 + 缩放后文字).
        if (this.hint != null) h += 3 + Math.round(6.75F);
        // Example with an icon, two body lines and a hint: 29 + 6 + 2×10 + 3 + 7 = 65 px.
        return h;
    }

    @Override
    public int getWidth(Font font) {
        int w = 0;
        // 首行 (标题): 有图标时额外让出图标盒的宽度.
        if (!this.lines.isEmpty()) {
            Component title = this.lines.get(0);
            w = font.width(title);
            // Adds 26 px to the title width when an icon is present.
            if (this.icon != null) w += 13 + 13;
        }
        // 其余行 (正文): 取最宽.
        for (int i = 1; i < this.lines.size(); i++) {
            w = Math.max(w, font.width(this.lines.get(i)));
        }
        if (this.hint != null) {
            // The hint is scaled the same way as when it is rendered, so a 100 px hint counts as
            // 75 px.
            w = Math.max(w, Math.round(font.width(this.hint) * HINT_SCALE));
        }
        return Math.max(w, MIN_WIDTH);
    }

    @Override
    public void renderImage(@NotNull Font font, int x, int y, GuiGraphics gui) {
        // With no lines nothing is drawn, yet getHeight still reserves the header and hint space.
        if (this.lines.isEmpty()) return;

        int cursor = y;

        // ---- 标题区: 图标盒 + 标题 (有图标), 或 左上标题 (无图标) ----
        if (this.icon != null) {
            TooltipDrawing.drawIconBox(gui, x, y, this.icon, false, 16);
            TooltipDrawing.drawTitle(gui, font, this.lines.get(0), x, y);
            cursor += ICON_HEADER_HEIGHT;
        } else {
            // 无图标: 紧靠顶边左上对齐渲染标题, 下移 1 px.
            gui.drawString(font, this.lines.get(0), x, y + 1, 0xFFFFFF, true);
            cursor += TEXT_HEADER_HEIGHT;
        }

        // ---- 正文 ----
        if (this.bodyCount() > 0) {
            // The separator spans the full tooltip width, at least 40 px. The 6 px step matches
            // getHeight.
            TooltipDrawing.drawSeparation(gui, x, cursor + 2, this.getWidth(font), false);
            cursor += 6;
            for (int i = 1; i < this.lines.size(); i++) {
                gui.drawString(font, this.lines.get(i), x, cursor, 0xFFFFFF, true);
                cursor += LINE_HEIGHT;
            }
        }

        // ---- 附加提示 (0.75 倍) ----
        if (this.hint != null) {
            cursor += 3;
            // The push/pop pair keeps the scale from affecting anything drawn after the hint.
            gui.pose().pushPose();
            gui.pose().translate(x, cursor, 0.0F);
            gui.pose().scale(HINT_SCALE, HINT_SCALE, 1.0F);
            // Drawn at 0,0 because the translate has already moved the origin to the cursor.
            gui.drawString(font, this.hint, 0, 0, 0xFFA77988, false);
            gui.pose().popPose();
        }
    }
}
