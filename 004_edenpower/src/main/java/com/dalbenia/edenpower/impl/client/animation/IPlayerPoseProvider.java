/*
 * Contract for rewriting player joint angles before rendering: isPosing reports whether the
 * provider poses a player, and perform writes the angles into the biped data.
 */
package com.dalbenia.edenpower.impl.client.animation;

import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * 贴图渲染前改写玩家关节角度。
 */
public interface IPlayerPoseProvider {
    /** 返回 true 时在兼容修补之后再应用姿势 */
    default boolean applyAfterCompatibility() {
        return false;
    }

    /** 只恢复本提供者修改过的方向。 */
    default void restoreRenderedPose(BipedMutator<?, ?, ?> model, AbstractClientPlayer player) {}

    boolean isPosing(AbstractClientPlayer player);

    void perform(BipedEntityData<?> data, AbstractClientPlayer player, float transitionSpeed);
}
