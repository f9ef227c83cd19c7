/*
 * Per-player persistent storage of a single cooldown end value, read and written as a long.
 */
package com.dalbenia.edenlib.api.damage;

import net.minecraft.server.level.ServerPlayer;

/** 持久化冷却存储。 */
public interface DamageWindowStore {
    long readUntil(ServerPlayer player);

    void writeUntil(ServerPlayer player, long until);
}
