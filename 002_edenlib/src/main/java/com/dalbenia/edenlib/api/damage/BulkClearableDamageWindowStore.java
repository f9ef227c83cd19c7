/*
 * A damage window store that can also wipe stored cooldowns across a whole server in one call.
 */
package com.dalbenia.edenlib.api.damage;

import net.minecraft.server.MinecraftServer;

/**
 * 可批量清空的持久化冷却存储。
 */
public interface BulkClearableDamageWindowStore extends DamageWindowStore {
    void clearAll(MinecraftServer server);
}
