/*
 * Server-side operations for reading, adding, removing and setting a player's level.
 */
package com.dalbenia.edenpower.api.interfaces;

import net.minecraft.server.level.ServerPlayer;

public interface ILevelManager {
    int getLevel(ServerPlayer player);

    void addLevel(ServerPlayer player, int amount);
    /**
     * The flag chooses whether a skill-change notification goes with the level change.
     */
    void addLevel(ServerPlayer player, int amount, boolean notifySkillChange);
    void removeLevel(ServerPlayer player, int amount);
    void setLevel(ServerPlayer player, int amount);
    void setLevel(ServerPlayer player, int amount, boolean notifySkillChange);
}
