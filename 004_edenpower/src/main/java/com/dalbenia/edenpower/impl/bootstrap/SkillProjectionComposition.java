/*
 * Sends server-side skill changes to the client. Each Sink callback sends one payload to that
 * player only, carrying the skill id and its new level, enabled flag or bookmark flag.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.core.skill.SkillProjection;
import com.dalbenia.edenpower.network.SkillBookmarksPayload;
import com.dalbenia.edenpower.network.SkillLevelSyncPayload;
import com.dalbenia.edenpower.network.SkillTogglePayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SkillProjectionComposition {
    private SkillProjectionComposition() {}

    public static void install() {
        // A packet is sent as soon as each callback is invoked; changes are not batched.
        SkillProjection.install(new SkillProjection.Sink() {
            @Override public void level(ServerPlayer player, String skillId, int value) {
                PacketDistributor.sendToPlayer(player, new SkillLevelSyncPayload(skillId, value));
            }

            @Override public void enabled(ServerPlayer player, String skillId, boolean enabled) {
                PacketDistributor.sendToPlayer(player, new SkillTogglePayload(skillId, enabled));
            }

            @Override public void bookmark(ServerPlayer player, String skillId, boolean bookmarked) {
                PacketDistributor.sendToPlayer(player, new SkillBookmarksPayload(skillId, bookmarked));
            }
        });
    }
}
