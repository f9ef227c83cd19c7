package com.dalbenia.example.utilities;

import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.example.TestHost;

import net.minecraft.server.level.ServerPlayer;

/** What a player does in these tests: buys skill levels on the skill page from its client, walks. */
final class Play {
    private Play() {}

    static void learn(TestHost t, String id, int levels) {
        learn(t, t.host.player, id, levels);
    }

    static void learn(TestHost t, ServerPlayer player, String id, int levels) {
        SpManager.addSP(player, 1000, false);
        for (int i = 0; i < levels; i++) t.fromClient(player, new CActionSkillPayload(id, 0));
    }

    /** Steps the player 0.4 blocks a tick along +z. */
    static void walk(TestHost t, ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.teleportTo(player.getX(), player.getY(), player.getZ() + 0.4);
            t.tick(1);
        }
    }
}
