/*
 * Calls PlayerList's non-public save for one ServerPlayer, so that player's data can be written on
 * demand.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** 调用原版 PlayerList 的玩家数据保存。 */
@Mixin(PlayerList.class)
public interface ContainmentPlayerSaveInvoker {
    @Invoker("save")
    void edenpower$savePlayer(ServerPlayer player);
}
