/*
 * Contract that CodexApi forwards to; CodexApi filters out null players, species and listeners,
 * and the not-installed case, before any method here is called.
 */
package com.dalbenia.edenpower.api.codex;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** 图鉴只读查询契约. 由 codex 模块实现, 仅 {@link CodexApi} 持有. */
public interface CodexQuery {
    int level(ServerPlayer player, ResourceLocation species);

    int highestLevel(ServerPlayer player);

    void addLevelUpListener(CodexApi.LevelUpListener listener);

    void removeLevelUpListener(CodexApi.LevelUpListener listener);

    void addObservationListener(CodexApi.ObservationListener listener);

    void removeObservationListener(CodexApi.ObservationListener listener);
}
