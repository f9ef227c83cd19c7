/*
 * Runs the spell wheel from client ticks and render frames. onClientTick opens and closes the
 * wheel. release and selectFromClick pass the hovered slot to SpellWheelLoadout.select. Each
 * frame, updateHover maps the mouse to a slot and steps the per-slot grow counters on a 25 ms
 * clock, and updateFade moves opacity toward 1 or 0. Slot indices, counts and skillAt all follow
 * SpellWheelLoadout.boundedSkills, so they count only visible, equippable skills, not the 12 raw
 * slots.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.impl.client.tools.UiInteractionSettings;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.spell.client.SpellPageViews;
import com.dalbenia.edenpower.spell.client.SpellWheelInput;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 法术轮盘的客户端开闭与悬停/选中状态（单例）。按住按键开盘，抬起时选中悬停槽并关盘。
 * {@link #clear()} 强制关盘并重置全部状态。
 */
public final class SpellWheelClient {

    /** 每单位 3 像素。 */
    public static final float UNIT_PIXELS = 3.0f;
    /** 淡入淡出的刻数。 */
    public static final int FADE_TICKS = 2;

    /** 内/外径（像素）。 */
    public static final float INNER = 40.0f;
    /**
     * Past this radius a slot still highlights and grows, but hoveredInsideDisc turns false, so
     * release selects nothing.
     */
    public static final float OUTER = 100.0f;
    /** 图标圈半径（像素）。 */
    public static final float ICON_DISTANCE = 66.0f;
    /** 扇形采样段数。 */
    public static final float DRAWS = 300.0f;
    /** 悬停增长的最大步数。 */
    public static final int GROW_MAX = 10;
    /** 悬停增长每步的间隔（毫秒）。 */
    private static final long GROW_FRAME_MILLIS = 25;
    /** 选中判定的最小半径（像素），与内径相同。 */
    public static final float SELECT_RADIUS_MIN = 40f;

    /** 盘面是否开着。 */
    private static boolean active = false;

    /**
     * 盘面开着时返回 true。
     */
    public static boolean onMouseScrolled(double delta) {
        // The result depends only on whether the wheel is open; delta is not read.
        return active;
    }

    /** 当前悬停槽；-1 = 无（中心区或未开盘）。 */
    private static int hoveredSlot = -1;
    /** 悬停点是否落在外径以内。 */
    private static boolean hoveredInsideDisc = false;

    /** 当前透明度（0~1）。 */
    private static float fade = 0f;

    /** 每槽悬停增长步数（悬停 +1 直到 GROW_MAX、离开 −1）。 */
    private static int[] hoverGrows = new int[0];
    /**
     * Wall-clock milliseconds of the last grow step; 0 lets the first update step at once.
     */
    private static long lastGrowUpdate = 0;
    /** 按住期间关盘后置位；抬键清位，防止按住时立刻重开。 */
    private static boolean closedWhileHeld = false;

    private SpellWheelClient() {
    }

    // ---------------- 生命周期 ----------------

    /** 盘面是否开着。 */
    public static boolean isActive() {
        return active;
    }

    /**
     * 当前透明度（0~1）。
     */
    public static float alpha() {
        return fade;
    }

    /**
     * HUD 是否需要渲染（开着或还没淡完）。
     */
    public static boolean isVisible() {
        // Also needs at least one visible slot and a player, so an emptied loadout hides the HUD
        // even part way through a fade.
        return fade > 0f && visibleSlots() > 0 && Minecraft.getInstance().player != null;
    }

    /**
     * HUD 显示槽数（= 可显技能数）。
     */
    public static int visibleSlots() {
        return SpellWheelLoadout.boundedSkills().size();
    }

    /**
     * 第 petal 个可显槽的技能 id（空串 = 超出）。
     */
    public static String skillAt(int petal) {
        List<String> bounded = SpellWheelLoadout.boundedSkills();
        // Indices count only visible skills: with skills in raw slots 0 and 5, petal 1 returns the
        // one in slot 5.
        return petal >= 0 && petal < bounded.size() ? bounded.get(petal) : "";
    }

    /**
     * HUD 的选中可显槽位；未选 / 选了不可显 = −1。
     */
    public static int selectedPetal() {
        String selected = SpellWheelLoadout.selectedSkill();
        if (selected.isEmpty()) {
            return -1;
        }
        // selectedSkill is non-empty only when the selection is visible, so indexOf finds it here.
        return SpellWheelLoadout.boundedSkills().indexOf(selected);
    }

    /**
     * 当前悬停槽（输入层用）。
     */
    public static int hoveredSlot() {
        return hoveredSlot;
    }

    /**
     * 悬停点是否落在外径以内。
     */
    public static boolean hoveredInsideDisc() {
        return hoveredInsideDisc;
    }

    /**
     * 第 index 个可显槽的悬停增长步数（0~GROW_MAX；越界 = 0）。
     */
    public static int hoverGrow(int index) {
        return index >= 0 && index < hoverGrows.length ? hoverGrows[index] : 0;
    }

    // ---------------- 开关 ----------------

    /**
     * 当前是否允许开盘：玩家存活且非旁观、无屏幕、未被其他盘面占用，且有可显法术。
     */
    public static boolean canOpen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && mc.player.isAlive()
                && !mc.player.isSpectator()
                && mc.screen == null
                && !SpellWheelInput.keys().blockedByOtherDisk()
                && !SpellWheelLoadout.boundedSkills().isEmpty();
    }

    /**
     * 客户端 tick：按住开盘、抬起关盘。
     * 开着时有屏幕/失焦/死亡/旁观则收起。
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (active) {
            // Any of these closes without activating a slot. closePanel also sets closedWhileHeld,
            // so the still-held key cannot reopen the wheel on the next tick.
            if (mc.player == null || mc.screen != null || !mc.player.isAlive() || mc.player.isSpectator() || !mc.isWindowActive()) {
                closePanel(mc);
                return;
            }
            // Key up is the normal close: the hovered slot is activated first.
            if (!SpellWheelInput.keys().held()) {
                release(mc);
                return;
            }
            // Releases the cursor again whenever it is found grabbed while the wheel is open.
            if (mc.mouseHandler.isMouseGrabbed()) {
                mc.mouseHandler.releaseMouse();
            }
        } else {
            boolean held = SpellWheelInput.keys().held();
            if (!held) {
                // Only a key-up clears the latch, so after a close during a hold the key must be
                // fully released before the wheel can open again.
                closedWhileHeld = false;
            }
            // The conditions are checked every tick, so a key held while a screen is open opens
            // the wheel once the screen closes, provided no close happened during the hold.
            if (held && !closedWhileHeld && mc.isWindowActive() && canOpen()) {
                open(mc);
            }
        }
    }

    /**
     * 抬键：触发当前悬停槽位（未命中则只关闭）。
     */
    private static void release(Minecraft mc) {
        // A hover beyond OUTER counts as a miss, and the wheel only closes.
        int slot = hoveredInsideDisc ? hoveredSlot : -1;
        activateSlot(slot);
        closePanel(mc);
    }

    /**
     * Same activation and close as release, but driven by a click; ignored while the wheel is
     * closed.
     */
    public static void selectFromClick() {
        if (!active) {
            return;
        }
        activateSlot(hoveredInsideDisc ? hoveredSlot : -1);
        closePanel(Minecraft.getInstance());
    }

    /**
     * 选中槽位上的技能；槽位无效或为空则不做任何事。
     */
    private static void activateSlot(int slot) {
        if (slot < 0) {
            return;
        }
        String skillId = skillAt(slot);
        if (!skillId.isEmpty()) {
            selectSkill(skillId);
        }
    }

    /**
     * 选中技能：更新选择 + actionbar 提示 + 点击音。
     */
    private static void selectSkill(String id) {
        // select handles the loadout change and the server request; the lines after it are local
        // feedback only.
        SpellWheelLoadout.select(id);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The true flag shows the message on the action bar instead of in chat.
            mc.player.displayClientMessage(Component.translatable("gui.eden_power.spell_wheel.selected", skillDisplayName(id)).withStyle(ChatFormatting.AQUA), true);
        }
        UiInteractionSettings.playClick();
    }

    /**
     * 技能显示名（未知 id = 原 id）。
     */
    public static Component skillDisplayName(String id) {
        SkillView view = SpellPageViews.views().definition(id);
        if (view == null) {
            return Component.literal(id);
        }
        return Component.translatable(view.getDisplayName());
    }

    private static void open(Minecraft mc) {
        active = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        // The empty array is resized to the visible count on the first updateHoverGrows call.
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
        // Frees the cursor so the mouse can point at slots.
        mc.mouseHandler.releaseMouse();
    }

    private static void closePanel(Minecraft mc) {
        // fade 不在此处归零，由 updateFade 逐帧淡出
        active = false;
        // Set on every close, including forced ones, so onClientTick waits for a key-up before
        // reopening.
        closedWhileHeld = true;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        // Regrabs only when no screen is showing; if a screen caused the close, the cursor stays
        // free.
        if (mc.screen == null) {
            mc.mouseHandler.grabMouse();
        }
    }

    // ---------------- 渐变 ----------------

    /**
     * 每帧推进一次淡入淡出，按 realtimeDeltaTicks（刻）步进。
     */
    public static void updateFade(@Nullable DeltaTracker deltaTracker) {
        if (deltaTracker == null) {
            return;
        }
        // Step is real-time ticks divided by FADE_TICKS, capped at 1: at 1 tick per frame each
        // frame moves fade by 0.5, so a full fade takes two ticks.
        float step = Math.min(1.0f, deltaTracker.getRealtimeDeltaTicks() / FADE_TICKS);
        // A zero or negative delta leaves fade unchanged.
        if (step <= 0f) {
            return;
        }

        if (active) {
            fade = Math.min(1.0f, fade + step);
        } else {
            fade = Math.max(0.0f, fade - step);
        }
    }

    // ---------------- 悬停 ----------------

    /**
     * 按屏幕中心 + 方位角扇形算悬停槽。内径以内视为中心区（-1，并清空悬停增长）。
     */
    public static void updateHover(double mouseX, double mouseY, float cx, float cy) {
        // Reset first, so a closed wheel or an empty loadout reports no hover.
        hoveredSlot = -1;
        hoveredInsideDisc = false;

        boolean centered = false;
        if (active) {
            int n = visibleSlots();
            if (n > 0) {
                double dx = mouseX - cx;
                double dy = mouseY - cy;
                double r = Math.sqrt(dx * dx + dy * dy);

                // The circle inside INNER is the centre dead zone: no slot, and all grows are
                // zeroed below.
                if (r <= INNER) {
                    centered = true;
                } else {
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    // 偏移半个扇区并旋转 90°，使第 0 槽居中于正上方
                    float sweep = 180f / n;
                    float adjusted = RadialMenuLayout.wrapDegrees(angle + sweep + 90.0f);
                    // With n = 4 the sweep is 45. Straight up gives atan2 = -90 and adjusted 45,
                    // so slot (int)0.5 = 0. Straight right gives angle 0 and adjusted 135, so slot
                    // (int)1.5 = 1. Slots therefore run clockwise from the top.
                    int slot = (int) (adjusted * (n / 360.0f));
                    // The clamps keep edge angles inside 0..n-1.
                    if (slot < 0) {
                        slot = 0;
                    }
                    if (slot >= n) {
                        slot = n - 1;
                    }
                    hoveredSlot = slot;
                    hoveredInsideDisc = r <= OUTER;
                }
            }
        }

        if (centered) {
            clearHoverGrows();
        }
        updateHoverGrows();
    }

    private static void clearHoverGrows() {
        for (int i = 0; i < hoverGrows.length; i++) {
            hoverGrows[i] = 0;
        }
    }

    /**
     * 悬停槽 +1（上限 GROW_MAX），其余 −1（下限 0）。约 25ms 一步。
     */
    private static void updateHoverGrows() {
        int n = visibleSlots();
        // Counters for indices that still exist are kept, so a change in visible count does not
        // restart every animation.
        if (hoverGrows.length != n) {
            int[] resized = new int[n];
            for (int i = 0; i < Math.min(n, hoverGrows.length); i++) {
                resized[i] = hoverGrows[i];
            }
            hoverGrows = resized;
        }
        long now = System.currentTimeMillis();
        // Steps at most once per 25 ms whatever the frame rate, so growing from 0 to GROW_MAX
        // takes about 250 ms.
        if (now < lastGrowUpdate + GROW_FRAME_MILLIS) {
            return;
        }
        lastGrowUpdate = now;
        for (int i = 0; i < n; i++) {
            if (i == hoveredSlot) {
                if (hoverGrows[i] < GROW_MAX) {
                    hoverGrows[i]++;
                }
            } else if (hoverGrows[i] > 0) {
                hoverGrows[i]--;
            }
        }
    }

    // ---------------- 清理 ----------------

    /**
     * 强制关盘并重置全部状态；开着且无屏幕时归还鼠标。
     */
    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        if (active && mc.screen == null) {
            mc.mouseHandler.grabMouse();
        }
        active = false;
        hoveredSlot = -1;
        hoveredInsideDisc = false;
        // Unlike closePanel, fade is zeroed at once, so nothing fades out after a clear.
        fade = 0f;
        closedWhileHeld = false;
        hoverGrows = new int[0];
        lastGrowUpdate = 0L;
    }
}
