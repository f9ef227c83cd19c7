/*
 * Adapts the player's Eden Storage pickup rules to ItemRejecter: the NONE rules give null, meaning
 * no filter, and any other rules answer each check through their rejects method.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.eden.storage.PickupRules;
import com.dalbenia.eden.storage.api.EdenStorageApi;

import net.minecraft.server.level.ServerPlayer;

/**
 * 加载该文件即须链接 Eden Storage；仅 {@link EdenStorageCompat#present()} 为真后由它调用。
 */
final class EdenStorageHook {
    private EdenStorageHook() {
    }

    static ItemRejecter rejecter(ServerPlayer player) {
        PickupRules rules = EdenStorageApi.rules(player);
        if (rules == PickupRules.NONE) {
            return null;
        }
        return rules::rejects;
    }
}
