/*
 * Server-side skill operations keyed by skill ID. They check whether a skill is loaded, read and
 * change a player's skill level, buy or refund one level or in bulk, look up skill definitions,
 * manage per-player bookmarks and trigger an activation overlay.
 */
package com.dalbenia.edenpower.api.interfaces;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public interface ISkillManager {
    boolean isSkillLoaded(String skillID);

    int getSkillLevel(ServerPlayer player, String skillID);
    void addSkillLevel(ServerPlayer player, String skillID, int amount);
    void removeSkillLevel(ServerPlayer player, String skillID, int amount);
    void setSkillLevel(ServerPlayer player, String skillID, int amount);
    boolean tryBuySkill(ServerPlayer player, String skillID);
    boolean tryRefundSkill(ServerPlayer player, String skillID);
    boolean tryBulkBuy(ServerPlayer player, String skillID);
    boolean tryBulkRefund(ServerPlayer player, String skillID);

    List<ISkill> getSkillList();
    /**
     * May return null for an unknown ID, so callers must check before use.
     */
    @Nullable ISkill getSkill(String id);

    void triggerSkillBookmark(ServerPlayer player, String skillID);
    boolean isSkillBookmarked(ServerPlayer player, String skillID);
    List<String> getBookmarkedSkillIDs(ServerPlayer player);

    void triggerSkillActivationOverlay(ServerPlayer player, String skillID);
}
