package com.dalbenia.edenlib;

import com.dalbenia.edenlib.impl.client.EdenLibClient;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Joins Eden Lib as the host does; each test class runs in its own JVM, so this runs once there. */
public final class TestHost {
    private TestHost() {}

    /** Constructs the mod, fires the registry and payload events, runs {@code setup} (a dependent mod's common setup), then load complete's work. */
    public static void load(boolean client, Runnable setup) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new EdenLib(modBus);
        if (client) new EdenLibClient(modBus);
        BuiltInRegistries.REGISTRY.forEach(registry -> modBus.post(new RegisterEvent(registry.key(), registry)));
        modBus.post(new RegisterPayloadHandlersEvent());
        setup.run();
        modBus.post(new FMLLoadCompleteEvent()).runEnqueuedWork();
    }

    public static MinecraftServer startServer(Path world) {
        MinecraftServer server = new MinecraftServer(world, world);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }
}
