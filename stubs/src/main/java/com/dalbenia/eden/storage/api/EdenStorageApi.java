// Stand-in for Eden Storage's EdenStorageApi: only the members this project calls.
package com.dalbenia.eden.storage.api;

import com.dalbenia.eden.storage.PickupRules;

import net.minecraft.server.level.ServerPlayer;

public final class EdenStorageApi {
    private EdenStorageApi() {
    }

    /** Rules are set in the storage mod's own screens, which are not here: every player has none. */
    public static PickupRules rules(ServerPlayer player) {
        return PickupRules.NONE;
    }
}
