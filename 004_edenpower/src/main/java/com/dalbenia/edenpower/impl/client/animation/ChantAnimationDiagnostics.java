/*
 * Watches one local cast of a generically posed chant and takes a single verdict once the chant
 * has run at least 10 ticks or has ended, while the camera is in third person. If no third-person
 * render was seen and MoBends is actively animating the player, it logs one warning for the whole
 * session. channelChanged arms the watch for each revision; posed and rendered are flags that
 * other code raises, and tick evaluates them.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import goblinbob.mobends.compat.ModCompatManager;
import goblinbob.mobends.core.bender.EntityBender;
import goblinbob.mobends.core.bender.EntityBenderRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Confirms the full local chanting chain once per cast without turning misses into repeated logs.
 */
public final class ChantAnimationDiagnostics {

    /**
     * Revision of the watched cast. -1 lets the first channelChanged through.
     */
    private static long revision = -1;
    private static long startedAt;
    private static boolean watching;
    private static boolean posed;
    private static boolean thirdPerson;
    private static boolean reported;
    /** MoBends/player-model compatibility failures are reported exactly once per game session. */
    private static boolean warnedMissingRender;

    private ChantAnimationDiagnostics() { }

    public static void clear() {
        revision = -1;
        posed = thirdPerson = reported = watching = false;
    }

    public static void channelChanged() {
        // The same revision means the same cast, so the flags gathered so far are kept.
        if (revision == ActiveSkillClient.channelRevision()) return;
        clear();
        revision = ActiveSkillClient.channelRevision();
        watching = GenericChantPose.accepts(ActiveSkillRegistry.get(ActiveSkillClient.channelingId()));
        if (!watching) return;
        startedAt = ActiveSkillClient.animationTicks();
    }

    public static void posed() { posed = true; }

    public static void rendered() { thirdPerson = true; }

    public static void tick() {
        // Each cast gets at most one verdict, and nothing more is checked after the session
        // warning.
        if (!watching || reported || warnedMissingRender) return;
        if (ActiveSkillClient.isChanneling()
                && ActiveSkillClient.animationTicks() - startedAt < 10) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // In first person no third-person render is owed, so no verdict is taken and the check
        // retries next tick.
        if (mc.player == null || mc.options.getCameraType().isFirstPerson()) return;
        reported = true;
        // A third-person render was seen, which counts as success, so nothing is logged.
        if (thirdPerson) return;
        EntityBender<LocalPlayer> bender = EntityBenderRegistry.instance.getForEntity(mc.player);
        // When MoBends is not animating this player or defers to another mod, the missing render
        // is not reported.
        if (bender == null || !bender.isAnimated() || ModCompatManager.shouldDeferAnimation(mc.player)) {
            return;
        }
        IPlayerPoseProvider provider = PlayerPoseProviders.find(mc.player);
        warnedMissingRender = true;
        Edenpower.LOGGER.warn(
                "[吟唱动作] 未进入第三人称最终绘制：技能={}，动作计算={}，当前姿态={}；"
                        + "可能存在模型兼容问题，本次游戏运行不再重复提示。",
                ActiveSkillClient.channelingId(), posed, provider == null ? "无" : provider.getClass().getSimpleName());
    }
}
