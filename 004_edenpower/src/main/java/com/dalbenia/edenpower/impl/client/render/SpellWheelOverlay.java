/*
 * Draws the spell wheel HUD each frame: render advances the fade, refreshes hover from the mouse
 * through SpellWheelClient, then drawPage moves the origin to the GUI centre and scales layout
 * units into GUI pixels before drawing the disc, each slot's icon with its cooldown cover, and the
 * centre hint. The disc is made of per-slot SpellWheelSectorMesh fills, divider quads from
 * SpellWheelGeometry and arc rings from drawTorus, all written to the gui render type buffer and
 * flushed. Translated strings and measured widths are cached and dropped when
 * HudTextMetrics.revision changes. The static drawSharedDisc and drawSharedCenterBackground let
 * other wheels reuse the same drawing with their own slot state.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.spell.client.SpellCardState;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;
import com.dalbenia.edenpower.spell.client.SpellHudEnvironment;
import com.dalbenia.edenpower.spell.client.SpellIcons;
import com.dalbenia.edenpower.spell.client.SpellWheelInput;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * 单轮盘环绕布局：槽位围绕屏幕中央排布，最多 12 个，实际渲染数量由
 * {@link SpellWheelClient#visibleSlots()} 给出。
 *
 * <p>布局层状态机通过 {@link SpellWheelClient} 维护；本类仅做渲染与文案缓存。
 */
public class SpellWheelOverlay extends AbstractWheelOverlay {
    /** 扇块色：半透明深灰（idle 态）。 */
    private static final float[] SLICE_IDLE = {0.30f, 0.30f, 0.30f, 0.60f};
    /** 扇块色：悬停态高饱和玫红，辨识度更强。 */
    private static final float[] SLICE_HOT = {0.70f, 0.40f, 0.45f, 0.70f};
    /** 悬停选择描边：内圈高亮提示当前指向的扇块。 */
    private static final int SELECT_LINE = 0xFFF2D98A;
    /** 当前选中态：暖金描边，避免与悬停选择混淆。 */
    private static final int ACTIVE_LINE = 0xffffe9a8;
    /** 中央圆盘背景：半透明黑。 */
    private static final int CENTER_BG = 0x66000000;
    private static final int CENTER_MAIN = 0xFFFFFFFF;
    /** 中央点：第二行状态文案。 */
    private static final int CENTER_OFF = 0xFF7FE0C0;
    /** 中央点：第三行次要说明文字。 */
    private static final int CENTER_DIM = 0xFFB9B9B9;
    /** 冷却遮罩：半透明黑，盖在图标上方暗示不可释放。 */
    private static final int COOLDOWN_COVER = 0x99000000;
    /** 冷却时间文本：偏暖色与遮罩区分。 */
    private static final int COOLDOWN_TEXT = 0xFFF2D06B;
    /**
     * Cap on the scaled width of the widest centre line: centerScale = min(0.75, 100 / widest), so
     * a 200 px line gets scale 0.5 and lines up to about 133 px keep 0.75.
     */
    private static final float CENTER_TEXT_MAX_WIDTH = 100f;
    /** 扇区分界线：白色。 */
    private static final float[] DIVIDER_COLOR = {1.0f, 1.0f, 1.0f};
    /**
     * The icon texture is treated as exactly 16x16, and the cooldown cover and its label are
     * centred inside that square.
     */
    private static final int ICON_SIZE = 16;
    /**
     * Alpha factor for icons whose skill fails isUsable (level 0 or a disabled card).
     */
    private static final float LOCKED_ICON_ALPHA = 0.35f;
    /**
     * Supplies divider quads and icon positions; it is updated to the visible slot count before
     * either is read.
     */
    private final SpellWheelGeometry geometry = new SpellWheelGeometry();
    /**
     * One cached fill mesh per slot, created lazily in drawDisc; a page larger than this array is
     * not drawn at all.
     */
    private final SpellWheelSectorMesh[] sectors =
            new SpellWheelSectorMesh[12];
    /**
     * Per-slot cooldown label cache: the text, the tick count it was built from, and its measured
     * width; only the text array is cleared on a revision change, which forces the other two to be
     * rebuilt.
     */
    private final String[] cooldownText = new String[sectors.length];
    private final int[] cooldownTicks = new int[sectors.length];
    private final int[] cooldownWidths = new int[sectors.length];
    /**
     * Last seen HudTextMetrics revision; the Long.MIN_VALUE start makes the first visible frame
     * build the title and clear the label cache.
     */
    private long textEnvironment = Long.MIN_VALUE;
    /** 单轮盘页键：页数恒定为 1。 */
    private static final int[] TITLE_PAGE = {0};
    private static final int[] CENTER_COLORS = {CENTER_MAIN, CENTER_OFF, CENTER_DIM};
    /**
     * Rows 0 to 2 of the centre text and their widths; the fields after them record the inputs
     * prepareCenterText last committed, so it can tell which rows changed.
     */
    private final String[] centerLines = new String[3];
    private final int[] centerWidths = new int[3];
    private String centerSkill = "";
    private boolean centerPointing;
    private long centerEnvironment = Long.MIN_VALUE;
    private int centerRemaining = Integer.MIN_VALUE;
    private boolean centerUsable;
    private int centerTableVersion;
    private float centerScale;
    private String titleText;

    /** 渲染 HUD 总入口：环绕布局 + 中央点 + 标题。 */
    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // Runs before the early returns so the fade keeps advancing on frames where nothing is
        // drawn.
        SpellWheelClient.updateFade(deltaTracker);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        // Runs only when a player and level exist and the GUI is shown, but before the visibility
        // test, so it also happens while the wheel is closed.
        SpellHudEnvironment.source().syncLifecycle();

        if (!SpellWheelClient.isVisible()) return;

        // A changed revision drops cached cooldown labels and re-translates the title; centre rows
        // compare against the same value.
        long environment = HudTextMetrics.revision();
        if (textEnvironment != environment) {
            Arrays.fill(cooldownText, null);
            textEnvironment = environment;
            titleText = Component.translatable("gui.eden_power.spell_wheel.title").getString();
        }

        Window window = mc.getWindow();
        // layoutScale is window pixels per layout unit; renderScale maps layout units to GUI
        // units, e.g. layoutScale 2, guiWidth 480 and a 1920 px window give 2 * 480 / 1920 = 0.5,
        // and Math.max avoids dividing by a zero width.
        float layoutScale = RadialMenuLayout.unitPixels();
        float renderScale = (float) ((double) layoutScale * graphics.guiWidth() / Math.max(1, window.getScreenWidth()));
        // Centre and mouse are converted from raw window pixels into layout units, e.g. 1920 / (2
        // * 2) = 480, so hover tests share one coordinate space.
        float centerX = (float) (window.getScreenWidth() / (2.0 * layoutScale));
        float centerY = (float) (window.getScreenHeight() / (2.0 * layoutScale));
        double mouseX = mc.mouseHandler.xpos() / layoutScale;
        double mouseY = mc.mouseHandler.ypos() / layoutScale;
        // Hover is refreshed before drawing so this frame's highlight matches the current pointer.
        SpellWheelClient.updateHover(mouseX, mouseY, centerX, centerY);
        drawPage(graphics, mc.font, renderScale);
        // Drawn after drawPage has popped its transform, so the title is not scaled with the
        // wheel.
        drawSingleWheelTitle(graphics, mc.font, SpellWheelClient.alpha(), titleText);
    }

    /**
     * Draw order sets layering: slice fills first, then icons, then the centre hint; popPose
     * undoes the centring translate and scale.
     */
    private void drawPage(GuiGraphics graphics, Font font, float renderScale) {
        int pageSize = SpellWheelClient.visibleSlots();
        // Must run before drawEntry reads icon positions for this slot count.
        geometry.update(pageSize);
        int hoveredSlot = SpellWheelClient.hoveredSlot();
        float alpha = SpellWheelClient.alpha();

        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth() / 2.0f, graphics.guiHeight() / 2.0f, 0.0f);
        graphics.pose().scale(renderScale, renderScale, 1.0f);

        drawDisc(graphics, pageSize, hoveredSlot, alpha);
        for (int lane = 0; lane < pageSize; lane++) {
            drawEntry(graphics, font, lane, pageSize, alpha);
        }
        drawCenterHint(graphics, font, hoveredSlot, alpha);

        graphics.pose().popPose();
    }

    /**
     * Feeds this overlay's own state into the shared core: selected petal, per-slot hover growth,
     * its geometry and its mesh cache.
     */
    private void drawDisc(GuiGraphics graphics, int pageSize, int hoveredSlot, float alpha) {
        drawDisc(graphics, pageSize, hoveredSlot, SpellWheelClient.selectedPetal(), alpha,
                SpellWheelClient::hoverGrow, SpellWheelClient.hoveredInsideDisc(),
                geometry, sectors);
    }

    /**
     * 多个轮盘共用的圆盘、悬停扇块和选择环渲染核心。
     * 调用方传入各自的槽位状态；本方法只负责相同的几何与视觉规则。
     */
    public static void drawSharedDisc(
            GuiGraphics graphics,
            int pageSize,
            int hoveredSlot,
            int selectedSlot,
            float alpha,
            IntUnaryOperator hoverGrow,
            boolean centerHovered,
            SpellWheelGeometry sharedGeometry,
            SpellWheelSectorMesh[] sharedSectors
    ) {
        // Only forwards; each caller passes its own geometry and mesh array, so cached meshes of
        // one wheel are not rebuilt by another.
        drawDisc(graphics, pageSize, hoveredSlot, selectedSlot, alpha,
                hoverGrow, centerHovered, sharedGeometry, sharedSectors);
    }

    /**
     * Paints in order: slice fills, dividers, a 3-unit ring at the selected slot's grown rim, and
     * a ring 3 units wide around radius 40 for the hovered slot, shown only when the pointer is
     * inside the disc; the final flush submits the buffered quads.
     */
    private static void drawDisc(
            GuiGraphics graphics,
            int pageSize,
            int hoveredSlot,
            int selectedSlot,
            float alpha,
            IntUnaryOperator hoverGrow,
            boolean centerHovered,
            SpellWheelGeometry geometry,
            SpellWheelSectorMesh[] sectors
    ) {
        // Zero slots or more slots than cached meshes would index past the array, so nothing is
        // drawn.
        if (pageSize < 1 || sectors.length < pageSize) return;

        // Repeated here because shared callers reach this method without going through drawPage.
        geometry.update(pageSize);
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = graphics.pose().last().pose();
        // Each slot's angular width, e.g. 8 slots give 45 degrees.
        float sliceAngle = 360.0f / pageSize;

        for (int slot = 0; slot < pageSize; slot++) {
            SpellWheelSectorMesh sector = sectors[slot];
            if (sector == null) {
                sectors[slot] = sector = new SpellWheelSectorMesh();
            }
            // A no-op when slot count, index and growth are unchanged; the mesh throws
            // IllegalArgumentException if growth leaves 0..10.
            sector.update(pageSize, slot, hoverGrow.applyAsInt(slot));
            float[] rgba = slot == hoveredSlot ? SLICE_HOT : SLICE_IDLE;
            // Fade multiplies the slice alpha, e.g. hovered 0.70 at fade 0.5 gives 0.35.
            sector.emit(buffer, pose, rgba[0], rgba[1], rgba[2], rgba[3] * alpha);
        }
        for (int slot = 0; slot < pageSize; slot++) {
            drawSliceDivider(buffer, pose, geometry, slot, alpha);
        }
        if (selectedSlot >= 0 && selectedSlot < pageSize) {
            // Radius 100 plus this slot's growth equals the mesh's outer radius, so the ring sits
            // on the slice rim.
            float outer = 100.0f + hoverGrow.applyAsInt(selectedSlot);
            float start = RadialMenuLayout.sliceStartDegrees(selectedSlot, pageSize);
            drawTorus(buffer, pose, start, sliceAngle, outer - 3.0f, outer,
                    GuiRenderUtil.withAlpha(ACTIVE_LINE, alpha));
        }
        if (hoveredSlot >= 0 && hoveredSlot < pageSize && centerHovered) {
            float inner = 40.0f;
            float start = RadialMenuLayout.sliceStartDegrees(hoveredSlot, pageSize);
            drawTorus(buffer, pose, start, sliceAngle, inner - 1.5f, inner + 1.5f,
                    GuiRenderUtil.withAlpha(SELECT_LINE, alpha));
        }
        graphics.flush();
    }

    /**
     * Emits one quad per step, vertices ordered outer(i), inner(i), inner(i+1), outer(i+1); steps
     * scale from 300 per full circle, e.g. a 45-degree sweep gives round(37.5) = 38, and arc
     * samples 0..steps are read. With inner radius 0 the quads collapse to wedges that form a
     * filled disc.
     */
    private static void drawTorus(
            VertexConsumer buffer,
            Matrix4f pose,
            float start,
            float sweep,
            float inner,
            float outer,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        int steps = Math.max(1, Math.round(300.0f * sweep / 360.0f));
        ArcSamples arc = ArcSamples.get(start, sweep, steps);
        for (int i = 0; i < steps; i++) {
            buffer.addVertex(pose, arc.x(i, outer), arc.y(i, outer), 0.0f)
                    .setColor(red, green, blue, alpha);
            buffer.addVertex(pose, arc.x(i, inner), arc.y(i, inner), 0.0f)
                    .setColor(red, green, blue, alpha);
            buffer.addVertex(pose, arc.x(i + 1, inner), arc.y(i + 1, inner), 0.0f)
                    .setColor(red, green, blue, alpha);
            buffer.addVertex(pose, arc.x(i + 1, outer), arc.y(i + 1, outer), 0.0f)
                    .setColor(red, green, blue, alpha);
        }
    }

    /**
     * Unpacks ARGB into 0..1 floats, e.g. CENTER_BG 0x66000000 gives alpha 102 / 255 = 0.4 and
     * black.
     */
    private static void drawTorus(
            VertexConsumer buffer,
            Matrix4f pose,
            float start,
            float sweep,
            float inner,
            float outer,
            int argb
    ) {
        drawTorus(buffer, pose, start, sweep, inner, outer,
                ((argb >> 16) & 0xff) / 255.0f,
                ((argb >> 8) & 0xff) / 255.0f,
                (argb & 0xff) / 255.0f,
                ((argb >>> 24) & 0xff) / 255.0f);
    }

    /**
     * Each divider segment has four corners stored as x,y pairs, 8 floats per segment, e.g.
     * segment 2 corner 1 reads coordinates 18 and 19; segments whose alpha times fade is at most
     * 0.002 are skipped.
     */
    private static void drawSliceDivider(
            VertexConsumer buffer,
            Matrix4f pose,
            SpellWheelGeometry geometry,
            int slot,
            float alpha
    ) {
        for (int segment = 0; segment < geometry.segments(); segment++) {
            float effectiveAlpha = alpha * geometry.alpha(segment);
            if (effectiveAlpha <= 0.002f) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                int pair = segment * 8 + corner * 2;
                buffer.addVertex(pose, geometry.coordinate(slot, pair),
                                geometry.coordinate(slot, pair + 1), 0.0f)
                        .setColor(DIVIDER_COLOR[0], DIVIDER_COLOR[1], DIVIDER_COLOR[2], effectiveAlpha);
            }
        }
    }

    /**
     * An empty slot still has its slice fill but gets no icon or cooldown; blit and fill take
     * iconX/iconY as the icon's top-left corner.
     */
    private void drawEntry(
            GuiGraphics graphics,
            Font font,
            int slot,
            int pageSize,
            float alpha
    ) {
        int iconCenterX = geometry.iconX(slot);
        int iconCenterY = geometry.iconY(slot);
        String skillId = SpellWheelClient.skillAt(slot);
        if (skillId.isEmpty()) return;

        boolean usable = isUsable(skillId);
        float iconAlpha = alpha * (usable ? 1.0f : LOCKED_ICON_ALPHA);
        // The tint applies to the blit and is reset to opaque white so later draws are not dimmed.
        graphics.setColor(1.0f, 1.0f, 1.0f, iconAlpha);
        graphics.blit(iconOf(skillId), iconCenterX, iconCenterY, 0.0f, 0.0f,
                ICON_SIZE, ICON_SIZE,
                ICON_SIZE, ICON_SIZE);
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Any remaining count above zero adds the dark cover and a label.
        int remaining = SpellCooldowns.getRemainingTicks(skillId);
        if (remaining <= 0) return;

        graphics.fill(iconCenterX, iconCenterY,
                iconCenterX + ICON_SIZE,
                iconCenterY + ICON_SIZE,
                GuiRenderUtil.withAlpha(COOLDOWN_COVER, alpha));
        // The label is rebuilt only when the tick count changes; at 20 ticks per second, 30 ticks
        // format as "1.5".
        if (cooldownText[slot] == null || cooldownTicks[slot] != remaining) {
            cooldownTicks[slot] = remaining;
            cooldownText[slot] = String.format(Locale.ROOT, "%.1f",
                    remaining / 20.0f);
            cooldownWidths[slot] = font.width(cooldownText[slot]);
        }
        String text = cooldownText[slot];
        // Centred with integer division, e.g. a 10 px label starts 3 px in; vertically it sits on
        // the square's midline.
        graphics.drawString(font, text,
                iconCenterX + (ICON_SIZE - cooldownWidths[slot]) / 2,
                iconCenterY + ICON_SIZE / 2 - font.lineHeight / 2,
                GuiRenderUtil.withAlpha(COOLDOWN_TEXT, alpha), true);
    }

    /**
     * Null or empty ids and skills at level 0 or below are unusable before the card query runs.
     */
    private static boolean isUsable(String skillId) {
        if (skillId == null || skillId.isEmpty()) return false;
        int level = SpellClientLevels.level(skillId);
        if (level <= 0) return false;
        return SpellCardState.queries().enabled(skillId);
    }

    private static ResourceLocation iconOf(String skillId) {
        return SpellIcons.resolve(skillId);
    }

    /** 中央点统一驱动：无悬停显示默认中心，悬停时显示魔法名与按键动作。 */
    private void drawCenterHint(GuiGraphics graphics, Font font, int slot, float alpha) {
        boolean pointing = slot >= 0 && SpellWheelClient.hoveredInsideDisc()
                && !SpellWheelClient.skillAt(slot).isEmpty();
        if (!pointing) {
            drawDefaultWheelCenter(graphics, font, alpha, titleText);
            return;
        }
        String skillId = SpellWheelClient.skillAt(slot);
        drawSelectedWheelCenter(graphics, font, alpha, SpellWheelClient.skillDisplayName(skillId).getString(),
                SpellWheelInput.keys().displayName(), Component.translatable("gui.eden_power.wheel.action.select").getString(),
                Component.translatable("gui.eden_power.wheel.action.select").getString(),
                Component.translatable("gui.eden_power.wheel.action.none").getString());
    }

    /**
     * Inner radius 0 makes a filled disc of radius 40, the same radius where the slice fills
     * begin.
     */
    public static void drawSharedCenterBackground(GuiGraphics graphics, float alpha) {
        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = graphics.pose().last().pose();
        drawTorus(buffer, pose, 0.0f, 360.0f, 0.0f, 40.0f,
                GuiRenderUtil.withAlpha(CENTER_BG, alpha));
        graphics.flush();
    }

    /** 中央文本按变化更新布局，按冷却 tick 更新状态；禁止每帧重建整块状态字符串。 */
    void prepareCenterText(Font font, String id, boolean pointing,
                           int remaining, boolean usable, int tableVersion) {
        boolean layoutDirty = !id.equals(centerSkill)
                || pointing != centerPointing || centerEnvironment != textEnvironment
                || centerTableVersion != tableVersion;
        boolean statusDirty = remaining != centerRemaining || usable != centerUsable;
        if (layoutDirty) {
            updateCenterLine(font, 0, pointing ? SpellWheelClient.skillDisplayName(id).getString()
                    : titleText);
            updateCenterLine(font, 2, Component.translatable(pointing
                    ? "gui.eden_power.spell_wheel.choose_hint"
                    : "gui.eden_power.spell_wheel.cast_hint").getString());
        }
        if (layoutDirty || statusDirty) {
            updateCenterLine(font, 1, pointing ? cooldownLine(remaining, usable)
                    : id.isEmpty()
                    ? Component.translatable("gui.eden_power.spell_wheel.none_selected").getString()
                    : SpellWheelClient.skillDisplayName(id).getString());
            centerSkill = id;
            centerPointing = pointing;
            centerRemaining = remaining;
            centerUsable = usable;
            centerEnvironment = textEnvironment;
            centerTableVersion = tableVersion;
            int widest = Math.max(centerWidths[0], Math.max(centerWidths[1], centerWidths[2]));
            centerScale = Math.min(0.75f, CENTER_TEXT_MAX_WIDTH / Math.max(1, widest));
        }
    }

    /**
     * A positive cooldown wins over usability, e.g. 50 ticks shows "2.5"; otherwise unusable shows
     * not-ready, else ready.
     */
    private static String cooldownLine(int remaining, boolean usable) {
        if (remaining > 0) {
            return Component.translatable("gui.eden_power.spell_wheel.cooldown",
                    String.format(Locale.ROOT, "%.1f", remaining / 20.0f)).getString();
        }
        if (!usable) {
            return Component.translatable("gui.eden_power.spell_wheel.not_ready").getString();
        }
        return Component.translatable("gui.eden_power.spell_wheel.ready").getString();
    }

    private void updateCenterLine(Font font, int row, String value) {
        // Also re-measures when the text revision moved, since centerEnvironment is committed only
        // after all rows are refreshed.
        if (!value.equals(centerLines[row]) || centerEnvironment != textEnvironment) {
            centerLines[row] = value;
            centerWidths[row] = font.width(value);
        }
    }

    private void drawCenterLines(GuiGraphics graphics, Font font, float alpha,
                                 String[] lines, int[] colors) {
        float scale = centerScale;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 1.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        float half = (lines.length - 1) / 2.0f;
        for (int row = 0; row < lines.length; row++) {
            float top = (row - half) * 20.0f - font.lineHeight / 2.0f;
            HudTextBatch.draw(graphics, font, lines[row],
                    -centerWidths[row] / 2, Math.round(top),
                    GuiRenderUtil.withAlpha(colors[row], alpha));
        }
        graphics.flush();
        graphics.pose().popPose();
    }

}
