/*
 * Bundles the player, skill level, player level, playerSP and owned skill ids given to skill
 * logic. The two accessor overrides only add non-null annotations.
 */
package com.dalbenia.edenpower.api.records;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public record SkillContext(
        @NotNull Player player,
        int skillLvl,
        int playerLvl,
        int playerSP,
        @NotNull List<String> ownedSkillIds
) {
    @NotNull
    @Override
    public Player player() { return player; }

    @NotNull
    @Override
    public List<String> ownedSkillIds() { return ownedSkillIds; }
}
