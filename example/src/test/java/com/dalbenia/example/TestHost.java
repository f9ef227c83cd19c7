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
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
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

    /** Ticks as the host does: a dead player is respawned before the next tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.respawn();
            host.server.tickServer(() -> false);
        }
    }

    /** Sends a payload from the player's client to the server, runs the tick that handles it and returns the lines the host printed. */
    public List<String> fromClient(CustomPacketPayload payload) {
        return fromClient(host.player, payload);
    }

    /** The same from the client of any player on the server. */
    public List<String> fromClient(ServerPlayer player, CustomPacketPayload payload) {
        out.reset();
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.getUUID().equals(player.getUUID())) {
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client.level, new ClientPacketListener(new Connection(), player.getGameProfile()));
        }
        PacketDistributor.sendToServer(payload);
        tick(1);
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** A mob of a zombie-sized monster type, made in the level. */
    public static <T extends Mob> T mob(EntityType.EntityFactory<T> factory, Level level) {
        return new EntityType<>(factory, MobCategory.MONSTER, EntityDimensions.scalable(0.6f, 1.95f), true, true, false).create(level);
    }

    /** Puts the entity the distance in front of the player, who looks along +z, into the player's level. */
    public static <T extends Entity> T ahead(ServerPlayer p, T entity, double distance) {
        entity.moveTo(p.getX(), p.getY(), p.getZ() + distance, 0, 0);
        p.level().addFreshEntity(entity);
        return entity;
    }

    /** Lays a dirt floor of the radius under the player. */
    public static void floor(ServerPlayer p, int radius) {
        BlockPos.betweenClosed(p.blockPosition().offset(-radius, -1, -radius), p.blockPosition().offset(radius, -1, radius))
                .forEach(pos -> p.level().setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState()));
    }

    @Override
    public void close() {
        host.stop();
    }
}
