/*
 * Server-side operations for reading, adding, removing and setting a player's SP.
 */
package com.dalbenia.edenpower.api.interfaces;

import net.minecraft.server.level.ServerPlayer;

public interface ISpManager {
    int getSP(ServerPlayer player);

    void addSP(ServerPlayer player, int amount);
    /**
     * The flag chooses whether the change is sent out as a notification.
     */
    void addSP(ServerPlayer player, int amount, boolean notify);
    void removeSP(ServerPlayer player, int amount);
    void setSP(ServerPlayer player, int amount);
    void setSP(ServerPlayer player, int amount, boolean notify);
}
