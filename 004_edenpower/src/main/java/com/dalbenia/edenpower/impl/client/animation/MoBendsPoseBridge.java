package com.dalbenia.edenpower.impl.client.animation;

import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.data.PlayerData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Mo' Bends 动画管线与姿势提供者之间的桥：早段在玩家控制器之后应用普通提供者，
 * 晚段在兼容修补之前应用需要最后覆盖的提供者，并在外部手臂姿势接管后恢复其绘制的朝向。
 */
public final class MoBendsPoseBridge {
    /**
     * The mutator alone does not name its player, so the late pass remembers which player and
     * provider it posed last.
     */
    private static AbstractClientPlayer latePlayer;
    private static IPlayerPoseProvider lateProvider;

    private MoBendsPoseBridge() {
    }

    public static boolean canPose(PlayerData data) {
        return data != null && data.getEntity() != null && data.head != null && data.body != null;
    }

    public static void performEarly(PlayerData data) {
        if (!canPose(data)) return;
        AbstractClientPlayer player = data.getEntity();
        IPlayerPoseProvider provider = PlayerPoseProviders.find(player);
        if (provider != null && !provider.applyAfterCompatibility()) {
            provider.perform(data, player, ticksPerFrame());
        }
    }

    public static void performLate(BipedEntityData<?> data) {
        latePlayer = null;
        lateProvider = null;
        if (data == null || !(data.getEntity() instanceof AbstractClientPlayer player)) return;
        IPlayerPoseProvider provider = PlayerPoseProviders.find(player);
        if (provider == null || !provider.applyAfterCompatibility()) return;
        provider.perform(data, player, ticksPerFrame());
        latePlayer = player;
        lateProvider = provider;
    }

    /** Runs right after the same mutator's late pass, so the player posed last is the one drawn. */
    public static void restoreRenderedPose(BipedMutator<?, ?, ?> mutator) {
        if (lateProvider != null) lateProvider.restoreRenderedPose(mutator, latePlayer);
    }

    private static float ticksPerFrame() {
        return Minecraft.getInstance().getTimer().getRealtimeDeltaTicks();
    }
}
