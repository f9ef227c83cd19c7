/*
 * Draws a left-side HUD panel for the selected wheel spell: a centered column of text rows built
 * through SelectedSpellTextCache, and a vertical strip of icon boxes that slides toward the
 * selected slot. render runs each frame. It stops early when there is no player, level or game
 * mode, when a screen is open, or when the GUI is hidden. It then draws a centered cooldown hint,
 * advances the slide state held in static fields, and draws the text and strip inside one pose
 * scaled by 2/3 around the left margin. All state is static and shared; onCastStarted feeds the
 * cast spin that rotates the center frame, and clear resets every cache and animation field.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.impl.client.SpellWheelClient;
import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellCooldowns;
import com.dalbenia.edenpower.spell.client.SpellDisplayValues;
import com.dalbenia.edenpower.spell.client.SpellHudEnvironment;
import com.dalbenia.edenpower.spell.client.SpellIcons;
import com.dalbenia.edenpower.spell.client.SpellPageViews;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * 界面左侧的当前技能详情面板。
 * <p>
 * 详情面板只显示当前选中的那一个技能；旁边的技能带显示可用技能的图标、冷却遮罩和施法旋转。</p>
 */
public final class SelectedSpellHudOverlay implements LayeredDraw.Layer {
    /**
     * Cell side in GUI pixels. The strip's center column is at MARGIN + BOX / 2 and the text
     * starts at MARGIN + BOX + GAP, so the text sits just right of the strip.
     */
    private static final int BOX = 34;
    private static final int ICON_SIZE = 24;
    private static final int MARGIN = 6;
    private static final int GAP = 8;
    private static final int LINE_H = 10;
    /**
     * Vertical distance per unit of strip position, so a cell at position 1.0 is drawn 28 px below
     * the center cell.
     */
    private static final int STRIP_PITCH = 28;
    /**
     * Scale reached by cells one or more positions from the center; nearer cells interpolate
     * linearly toward 1.0.
     */
    private static final float NEIGHBOR_SCALE = 0.68F;
    private static final float SLIDE_SECONDS = 0.38F;
    private static final float SWING_X = 12.0F;
    /**
     * Cells farther than this from the center are skipped. Positions are spaced one apart, so at
     * most four cells fall inside ±1.55: three when centered on a cell, four when halfway between
     * two.
     */
    private static final float VISIBLE_REACH = 1.55F;
    /**
     * Applied around the point (MARGIN, screen center), so the panel's left edge and vertical
     * center stay put while it shrinks.
     */
    private static final float HUD_SCALE = 2.0F / 3.0F;
    private static final int COOLDOWN_COVER = 0x8C000000;
    private static final int NEIGHBOR_VEIL = 0x66000000;
    /**
     * Told the center spell every frame through select and asked for the frame angle only when the
     * center cell is drawn.
     */
    private static final SpellHudCastSpin CAST_SPIN = new SpellHudCastSpin();
    /** 最近一次绘制时的外观动画时钟，供施法动画使用。 */
    private static double frameTime;
    /** 格子的描边框贴图。 */
    private static final ResourceLocation FRAME_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/spell_hud_frame.png");

    /**
     * TEXT_GATE decides when buildLines recomputes textValues. TEXT then turns those values into
     * rows and reuses unchanged ones.
     */
    private static final HudRefreshGate TEXT_GATE = new HudRefreshGate();
    private static final SelectedSpellTextCache TEXT = new SelectedSpellTextCache();
    private static SelectedSpellTextCache.Values textValues;
    /**
     * Hint and seconds caches start at MIN_VALUE sentinels so the first frame always builds the
     * strings and measures their widths.
     */
    private static long hintEnvironment = Long.MIN_VALUE;
    private static int hintWidth;
    private static int cachedSecondsTicks = Integer.MIN_VALUE;
    private static String cachedSeconds;
    private static int cachedHintTicks = Integer.MIN_VALUE;
    private static Object cachedHintLanguage;
    private static String cachedHint;

    /** 当前正在显示的技能。 */
    @Nullable
    private static String displayedId;
    /** 中间格子的连续位置，单位是格子。9.5 表示正在第 10 和第 11 个技能之间。 */
    private static float stripPos = 0.0F;
    /**
     * Slide endpoints in strip units. slideTo is stripPos plus a wrapped delta, so it can fall
     * outside 0..count-1; prepareStripCells wraps positions again when drawing.
     */
    private static float slideFrom;
    private static float slideTo;
    /** 当前过渡已经播放的秒数。大于等于滑动时间后，动画结束。 */
    private static float slideTime = Float.MAX_VALUE;

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // Runs before any early return, so it is called on every frame even when nothing is drawn.
        SpellHudEnvironment.source().syncLifecycle();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gameMode == null) return;
        // 打开任何界面时不绘制 HUD。
        if (minecraft.screen != null) return;
        if (minecraft.options.hideGui) return;

        // Resets the shader color to white so the hint and text are not drawn with a tint left by
        // earlier drawing.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Drawn before the selection checks, so the hint still shows when no wheel slot is
        // selected.
        drawCooldownHint(graphics, minecraft.font);

        // 轮盘选中的槽位在可用技能带上的位置；没有选中时是 -1。
        int targetIndex = SpellWheelLoadout.selectedBoundIndex();
        // 一次取全可用技能，后面冷却、相邻图标和详情面板共用同一份数据。
        List<String> bound = targetIndex < 0 ? List.of() : SpellWheelLoadout.boundedSkills();
        // Relies on selectedBoundIndex being a valid index into boundedSkills whenever it is not
        // negative.
        String target = targetIndex < 0 ? null : bound.get(targetIndex);
        // Called before the empty check, so the spin also learns when the selection goes away.
        CAST_SPIN.select(target);
        if (target == null || target.isEmpty()) return;

        // 外观时钟加渲染插值，旋转可以在两次 tick 之间顺滑。
        frameTime = SpellHudEnvironment.source().animationTicks()
                + (deltaTracker == null ? 0.0 : deltaTracker.getGameTimeDeltaPartialTick(false));
        // The realtime delta is in ticks; dividing by 20 ticks per second gives seconds. Without a
        // tracker, one tick (0.05 s) is assumed.
        float deltaSeconds = deltaTracker == null ? 0.05F : deltaTracker.getRealtimeDeltaTicks() / 20.0F;
        SkillView skill = SpellPageViews.views().definition(target);
        if (skill == null) return;

        // 选中技能变化时，按最短方向计算技能带的滑动目标。
        if (!target.equals(displayedId)) {
            // Only a change from an already displayed spell animates. The first display, or any
            // change while the wheel is open, snaps directly.
            boolean animate = displayedId != null && !SpellWheelClient.isActive();
            displayedId = target;
            if (targetIndex >= 0) {
                slideFrom = stripPos;
                // Example with 5 spells: stripPos 0 and targetIndex 4 give a raw delta of 4, which
                // is above half (2.5) and wraps to -1. The strip moves one step back instead of
                // four steps forward.
                slideTo = stripPos + shortestDelta(targetIndex - stripPos, bound.size());
            } else {
                slideFrom = slideTo = stripPos;
            }
            if (animate) {
                slideTime = 0.0F;
            } else {
                stripPos = slideTo; // 首次显示或轮盘打开时直接跳到目标位置。
                slideTime = Float.MAX_VALUE;
            }
        } else {
            // Time advances only on frames after the change; the frame that starts a slide stays
            // at 0. Adding small deltas to Float.MAX_VALUE leaves it unchanged, so an idle strip
            // never overflows to infinity.
            slideTime += deltaSeconds;
        }

        if (slideTime < SLIDE_SECONDS) {
            float k = slideTime / SLIDE_SECONDS;
            // Example: halfway through the time (k = 0.5) gives 1 - 0.125 = 0.875, so the strip
            // has covered 87.5% of the distance.
            k = 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k); // easeOutCubic
            stripPos = slideFrom + (slideTo - slideFrom) * k;
        } else {
            stripPos = slideTo;
            // 技能数变化后停下的位置可能对不上目标索引，此时直接对齐。
            if (targetIndex >= 0 && bound.size() > 0
                    && Math.floorMod(Math.round(stripPos), bound.size()) != targetIndex) {
                float f = targetIndex;
                slideTo = f;
                slideFrom = f;
                stripPos = f;
            }
        }

        int remaining = SpellCooldowns.getRemainingTicks(target);
        Font font = minecraft.font;
        // The slot row receives targetIndex and the spell count and shows them as a 1-based "n /
        // total".
        List<SelectedSpellTextCache.Line> lines = buildLines(skill, remaining, targetIndex, bound.size());
        int guiHeight = graphics.guiHeight();
        int textHeight = lines.size() * LINE_H;
        // Centers the text block vertically in unscaled coordinates. The pose below keeps the
        // screen center fixed, so the block stays centered after scaling.
        int textTop = (guiHeight - textHeight) / 2;
        int textX = MARGIN + BOX + GAP;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Translate, scale, translate back: this scales about (MARGIN, guiHeight / 2) instead of
        // about the origin.
        pose.translate(MARGIN, guiHeight / 2.0F, 0.0F);
        pose.scale(HUD_SCALE, HUD_SCALE, 1.0F);
        pose.translate(-MARGIN, -guiHeight / 2.0F, 0.0F);
        int y = textTop;
        for (int i = 0; i < lines.size(); i++) {
            SelectedSpellTextCache.Line line = lines.get(i);
            // HudTextBatch.draw returns the x where the label ends, and the value is drawn
            // starting there.
            int labelEnd = HudTextBatch.draw(graphics, font, line.label(), textX, y, line.color());
            if (line.value() != null) HudTextBatch.draw(graphics, font, line.value(), labelEnd, y, line.valueColor());
            y += LINE_H;
        }
        // Pending text draws are submitted here, before the strip changes blend state and binds
        // textures.
        graphics.flush();
        drawSpellStrip(graphics, font, bound, targetIndex, target, remaining, guiHeight / 2.0F);
        pose.popPose();
    }

    /**
     * Scratch arrays shared across frames cap the strip at 12 spells; prepareStripCells throws for
     * larger counts. preparedPosition starts as NaN, which equals nothing, so the first call
     * always computes.
     */
    private static final int[] stripIndices = new int[12];
    private static final float[] stripPositions = new float[12];
    private static int preparedCount = -1;
    private static int preparedVisible;
    private static float preparedPosition = Float.NaN;

    /**
     * 绘制可用技能带。
     * <p>
     * 离中心越远的格子越小，并沿横向稍微摆开。</p>
     * @param bound      当前槽位里真正可用的技能 ID，顺序和轮盘槽位一致。
     * @param targetIndex 中心技能在 bound 里的索引；没有选中时是 -1。
     * @param target      中心格子的技能 ID。
     * @param remaining   中心技能剩余的冷却 tick；用来决定要不要画遮罩和秒数。
     * @param centerY     技能带的竖向中心。
     */
    private static void drawSpellStrip(GuiGraphics graphics, Font font, List<String> bound,
                                       int targetIndex, String target, int remaining, float centerY) {
        // Without a strip index, a single full-size center box is drawn at the strip's center.
        if (targetIndex < 0) {
            drawIconBox(graphics, font, target, MARGIN + BOX / 2.0F, centerY, true, remaining, 1.0F);
            return;
        }
        // Only the first `visible` entries of the shared arrays are valid for this frame.
        int visible = prepareStripCells(bound.size(), stripPos);

        // 按距离从远到近绘制，最中间的技能永远盖在最上面。
        for (int i = 0; i < visible; i++) {
            float pos = stripPositions[i];
            String id = bound.get(stripIndices[i]);
            float absPos = Math.abs(pos);
            // The center is chosen by ID equality, so every cell whose ID equals target is drawn
            // as a center cell.
            boolean center = id.equals(target);
            // The sideways offset is pos * (1 - |pos|) * 48. It is 0 at positions 0 and ±1, +12 px
            // at 0.5, -12 px at -0.5 and -36 px at 1.5, so cells swing out during a slide and
            // return to the column when it settles.
            float x = MARGIN + BOX / 2.0F + pos * (1.0F - absPos) * SWING_X * 4.0F;
            float y = centerY + pos * STRIP_PITCH;
            // Example: |pos| 0.5 gives 1 - 0.32 * 0.5 = 0.84. Any distance of 1 or more gives
            // 0.68.
            float scale = 1.0F - (1.0F - NEIGHBOR_SCALE) * Math.min(absPos, 1.0F);
            int cellRemaining = center ? remaining : SpellCooldowns.getRemainingTicks(id);
            drawIconBox(graphics, font, id, x, y, center, cellRemaining, scale);
        }
    }

    /**
     * 算出当前可见的格子及其相对中心的位置，按距离从远到近排好，结果缓存到下次参数变化。
     */
    static int prepareStripCells(int count, float position) {
        // The cache check uses exact float equality. While sliding, the position changes every
        // frame and the cells are recomputed; once settled, the cached result is reused.
        if (count == preparedCount && position == preparedPosition) return preparedVisible;
        if (count < 0 || count > stripIndices.length) {
            throw new IllegalArgumentException("胶片槽数越界");
        }
        preparedCount = count;
        preparedPosition = position;

        int visible = 0;
        for (int i = 0; i < count; i++) {
            float pos = shortestDelta(i - position, count);
            if (Math.abs(pos) > VISIBLE_REACH) continue;
            int insert = visible++;
            // 固定数组上的插入排序：远格在前、近格在后，不需要额外分配。
            while (insert > 0 && Math.abs(stripPositions[insert - 1]) < Math.abs(pos)) {
                stripPositions[insert] = stripPositions[insert - 1];
                stripIndices[insert] = stripIndices[insert - 1];
                insert--;
            }
            stripPositions[insert] = pos;
            stripIndices[insert] = i;
        }
        preparedVisible = visible;
        return visible;
    }

    /**
     * Wraps a raw offset into [-count/2, count/2], the shortest way around the ring. Java's %
     * keeps the sign of raw. Example with count 4: raw -3 gives d = -3, which is below -2, so the
     * result is 1. An exact half stays at +half. A count of 0 or 1 always gives 0.
     */
    private static float shortestDelta(float raw, int count) {
        if (count <= 1) return 0.0F;
        float half = count / 2.0F;
        float d = raw % count;
        if (d > half) d -= count;
        else if (d < -half) d += count;
        return d;
    }

    /**
     * The hint appears only while the hinted spell still has cooldown ticks left, centered
     * horizontally near the bottom of the screen.
     */
    private static void drawCooldownHint(GuiGraphics graphics, Font font) {
        String skillId = SpellCooldowns.cooldownHintId();
        if (skillId == null) return;

        int remainingTicks = SpellCooldowns.getRemainingTicks(skillId);
        if (remainingTicks <= 0) return;

        Object language = Language.getInstance();
        long environment = HudTextMetrics.revision();
        // The text and width are rebuilt when the tick count, the Language instance (compared by
        // reference) or the text-metrics revision changes.
        if (cachedHintTicks != remainingTicks || cachedHintLanguage != language || hintEnvironment != environment) {
            cachedHint = Component.translatable(
                    "gui.eden_power.active_skill.cooldown",
                    seconds(remainingTicks)
            ).getString();
            cachedHintTicks = remainingTicks;
            cachedHintLanguage = language;
            hintEnvironment = environment;
            hintWidth = font.width(cachedHint);
        }

        int x = (graphics.guiWidth() - hintWidth) / 2;
        graphics.drawString(font, cachedHint, x, graphics.guiHeight() - 68, 0xFFFF55, true);
    }

    /**
     * Recomputes the gated values only when TEXT_GATE allows it; the mana check and the cooldown
     * are evaluated on every call.
     */
    private static List<SelectedSpellTextCache.Line> buildLines(SkillView skill, int remainingTicks,
                                                                int slot, int slots) {
        String id = skill.getID();
        int level = Math.max(0, SpellClientLevels.level(id));
        long environment = HudTextMetrics.revision();
        if (TEXT_GATE.refresh(skill, level, SpellHudEnvironment.source().animationTicks(), environment)) {
            // Costs are computed for at least level 1, so a spell at level 0 still shows level-1
            // numbers.
            final int dl = Math.max(1, level);
            boolean sustained = SpellDisplayValues.sustained(id);
            float mana = SpellDisplayValues.mana(skill, dl);
            // Sustained spells with a mana cost check the initial mana instead of the full cost to
            // decide whether the player has enough.
            float required = mana > 0.0F && sustained
                    ? SpellDisplayValues.initialMana(id, dl) : mana;
            textValues = new SelectedSpellTextCache.Values(
                    skill.getDisplayName(), level, skill.getMaximumLevel(), sustained, mana, required,
                    SpellDisplayValues.cooldownSeconds(skill, dl),
                    SpellDisplayValues.castSeconds(skill, dl),
                    SpellDisplayValues.power(),
                    SpellDisplayValues.damage(skill, dl));
        }
        // Mana counts as enough while the mana source is not ready, so the cost is not shown in
        // the denied color before mana is known.
        boolean enough = !SpellHudEnvironment.source().manaReady()
                || SpellHudEnvironment.source().mana() >= textValues.requiredMana();
        // During a cooldown, the total comes from the running cooldown's tick count; otherwise it
        // is the spell's computed cooldown.
        float cooldown = remainingTicks > 0
                ? SpellCooldowns.getTotalTicks(id) / 20.0F : textValues.cooldown();
        return TEXT.update(textValues, remainingTicks, cooldown, enough, slot, slots, environment);
    }

    /**
     * One-entry cache keyed by tick count, e.g. 30 ticks gives "1.5". The hint and the center cell
     * share it, so different tick counts make it rebuild.
     */
    private static String seconds(int ticks) {
        if (cachedSecondsTicks != ticks) {
            cachedSecondsTicks = ticks;
            cachedSeconds = String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
        }
        return cachedSeconds;
    }

    /**
     * 画一个格子：背景、描边框、图标、冷却遮罩和秒数。
     * <p>
     * 1) 把坐标原点移到格子中心并缩放；<br/>
     * 2) 如果这是正在施法的中心格子，描边框绕中心旋转；<br/>
     * 3) 画描边框；<br/>
     * 4) 画图标（不随旋转）；<br/>
     * 5) 还在冷却时，从上往下盖一层按剩余比例变高的遮罩。
     * </p>
     * 
     * @param remainingTicks  这个技能剩余的冷却时间，单位 tick。
     * @param scale           相邻格子会缩小，让视线更集中在中间项。
     * @param center          true 表示当前选中的技能；false 表示相邻的可用技能。
     */
    private static void drawIconBox(GuiGraphics graphics, Font font, String skillId, float centerX, float centerY,
                                    boolean center, int remainingTicks, float scale) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, centerY, 0.0F);
        pose.scale(scale, scale, 1.0F);

        // 近乎不透明的背景。
        int half = BOX / 2;
        // With BOX 34, half is 17 and inner is 14, so veils and cooldown covers sit 3 px inside
        // the frame.
        int inner = half - 3;
        graphics.fill(-half, -half, half, half, 0xF20D0B07);

        // 施法旋转只作用于中心格子的描边框。
        float angle = center ? CAST_SPIN.angle(skillId, frameTime) : 0.0F;
        // The rotation gets its own pose level, which is popped before the icon is drawn, so only
        // the frame turns.
        if (angle != 0.0F) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(angle));
        }
        // 相邻格子的描边框降低亮度。
        if (!center) {
            float brightness = 0.55F;
            // The tint stays active until it is reset, so it is put back to white right after the
            // frame blit to keep later draws from being dimmed.
            graphics.setColor(brightness, brightness, brightness, 1.0F);
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Draws the whole 64×64 frame texture scaled into the BOX×BOX cell.
        graphics.blit(FRAME_TEXTURE, -half, -half, BOX, BOX, 0, 0, 64, 64, 64, 64);
        RenderSystem.disableBlend();
        if (!center) graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (angle != 0.0F) pose.popPose();

        ResourceLocation icon = SpellIcons.resolve(skillId);
        int iconHalf = ICON_SIZE / 2;
        graphics.blit(icon, -iconHalf, -iconHalf, ICON_SIZE, ICON_SIZE, 0, 0, 16, 16, 16, 16);
        if (!center) {
            graphics.fill(-inner, -inner, inner, inner, NEIGHBOR_VEIL);
            if (remainingTicks > 0) {
                // A minimum of 1 avoids dividing by zero when the total is unknown. Example: 50 of
                // 100 ticks covers round(28 * 0.5) = 14 px from the top.
                int totalTicks = Math.max(1, SpellCooldowns.getTotalTicks(skillId));
                float fraction = Mth.clamp(remainingTicks / (float) totalTicks, 0.0F, 1.0F);
                int coverHeight = Math.round(inner * 2 * fraction);
                if (coverHeight > 0) graphics.fill(-inner, -inner, inner, -inner + coverHeight, COOLDOWN_COVER);
            }
        } else if (remainingTicks > 0) {
            int totalTicks = Math.max(1, SpellCooldowns.getTotalTicks(skillId));
            float fraction = Mth.clamp(remainingTicks / (float) totalTicks, 0.0F, 1.0F);
            int coverHeight = Math.round(inner * 2 * fraction);
            if (coverHeight > 0) graphics.fill(-inner, -inner, inner, -inner + coverHeight, COOLDOWN_COVER);

            String text = seconds(remainingTicks);
            long environment = HudTextMetrics.revision();
            // The width is measured again only when the tick count or the text-metrics revision
            // changes.
            if (widthSecondsTicks != remainingTicks || secondsEnvironment != environment) {
                secondsWidth = font.width(text);
                widthSecondsTicks = remainingTicks;
                secondsEnvironment = environment;
            }
            graphics.drawString(font, text, -secondsWidth / 2, -2, 0xFFF2D06B, true);
        }
        pose.popPose();
    }
    /**
     * Width cache for the center cell's seconds text, used by drawIconBox.
     */
    private static long secondsEnvironment = Long.MIN_VALUE;
    private static int secondsWidth;
    private static int widthSecondsTicks = Integer.MIN_VALUE;

    /** 开始或接续施法旋转。 */
    public static void onCastStarted(String skillId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return;
        // Uses the same clock as frameTime in render, so the spin's start time and its per-frame
        // angle are measured the same way.
        double now = SpellHudEnvironment.source().animationTicks() + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        CAST_SPIN.start(skillId, SpellWheelLoadout.selectedSkill(), now);
    }

    /** 释放这里的全局外观状态。 */
    public static void clear() {
        CAST_SPIN.clear();
        TEXT_GATE.clear();
        TEXT.clear();
        textValues = null;
        secondsEnvironment = Long.MIN_VALUE;
        hintEnvironment = Long.MIN_VALUE;
        widthSecondsTicks = Integer.MIN_VALUE;
        cachedHintTicks = Integer.MIN_VALUE;
        cachedSecondsTicks = Integer.MIN_VALUE;
        preparedCount = -1;
        preparedVisible = 0;
        preparedPosition = Float.NaN;
        cachedHint = null;
        cachedSeconds = null;
        cachedHintLanguage = null;
        frameTime = 0.0;
        displayedId = null;
        stripPos = 0.0F;
        slideTo = 0.0F;
        slideFrom = 0.0F;
        slideTime = Float.MAX_VALUE;
    }
}
