package com.dalbenia.example.utilities;

import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.example.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** What a player does in these tests: buys skill levels on the skill page, sends payloads from its client. */
final class Play {
    private Play() {}

    static void learn(TestHost t, String id, int levels) {
        learn(t, t.host.player, id, levels);
    }

    static void learn(TestHost t, ServerPlayer player, String id, int levels) {
        SpManager.addSP(player, 1000, false);
        for (int i = 0; i < levels; i++) fromClient(t, player, new CActionSkillPayload(id, 0));
    }

    /** Like TestHost.fromClient, for any player on the server. */
    static void fromClient(TestHost t, ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(Level.OVERWORLD);
        client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), player.getGameProfile()));
        PacketDistributor.sendToServer(payload);
        t.tick(1);
    }

    /** Steps the player 0.4 blocks a tick along +z. */
    static void walk(TestHost t, ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.teleportTo(player.getX(), player.getY(), player.getZ() + 0.4);
            t.tick(1);
        }
    }
}
