package com.dalbenia.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** The example host started for a test: its replies, ticks, and payloads from the player's client. */
public final class TestHost implements AutoCloseable {
    public final ExampleServer host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TestHost(Path gameDir) throws Exception {
        host = ExampleServer.start(gameDir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Runs a command as the player and returns the reply lines it printed. */
    public List<String> command(String line) {
        out.reset();
        host.command(line);
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) host.server.tickServer(() -> false);
    }

    /** Sends a payload from the player's client to the server and runs the tick that handles it. */
    public void fromClient(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.getUUID().equals(host.player.getUUID())) {
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), host.player.getGameProfile()));
        }
        PacketDistributor.sendToServer(payload);
        tick(1);
    }

    @Override
    public void close() {
        host.stop();
    }
}
