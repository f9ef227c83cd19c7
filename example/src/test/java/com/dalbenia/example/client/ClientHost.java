/*
 * Brings up a client-side test environment in a fixed order. Mods are loaded for the client dist,
 * then come client configs and setup, the client registration events, load completion and the
 * first resource reload. Last, a local player logs in before the integrated server is joined. The
 * registration events are kept in static fields so tests can read what mods put in them, host
 * holds the joined server once start() returns, and tick() then advances server and client
 * together.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalbenia.example.ExampleServer;
import com.mojang.authlib.GameProfile;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Does NeoForge's part on a client: client entries and events, an integrated server, the player's client logged in. */
public final class ClientHost {
    /**
     * Each registration event is one shared instance, so what mods register stays readable after
     * start(); RELOAD's listeners are run later in start().
     */
    static final RegisterKeyMappingsEvent KEYS = new RegisterKeyMappingsEvent();
    public static final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> LAYERS = new ArrayList<>();
    static final RegisterClientTooltipComponentFactoriesEvent TOOLTIPS = new RegisterClientTooltipComponentFactoriesEvent();
    static final RegisterMenuScreensEvent SCREENS = new RegisterMenuScreensEvent();
    static final RegisterParticleProvidersEvent PARTICLES = new RegisterParticleProvidersEvent();
    static final RegisterClientReloadListenersEvent RELOAD = new RegisterClientReloadListenersEvent();
    static final EntityRenderersEvent.RegisterRenderers RENDERERS = new EntityRenderersEvent.RegisterRenderers();
    /**
     * The exception thrown by the first mod's load-complete work, kept so tests can inspect it.
     */
    static IllegalStateException loadFailure;
    public static ExampleServer host;

    public static void start(Path gameDir) throws Exception {
        List<ModContainer> mods = ExampleServer.load(gameDir, Dist.CLIENT);
        // Only CLIENT-type configs are loaded here.
        mods.forEach(mod -> mod.getConfigs().stream().filter(c -> c.getType() == ModConfig.Type.CLIENT).forEach(ModConfig::load));
        ExampleServer.dispatch(mods, FMLClientSetupEvent::new);
        // Five vanilla layer ids get empty draw layers, in this order, before the layers event is
        // built on the same list.
        for (ResourceLocation id : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL)) LAYERS.add(Map.entry(id, (g, d) -> {}));
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent(LAYERS);
        // Each event instance is posted to every mod; the layer-definitions event is the only one
        // not kept afterwards.
        for (var event : List.of(KEYS, layers, TOOLTIPS, SCREENS, PARTICLES, RELOAD, RENDERERS,
                new EntityRenderersEvent.RegisterLayerDefinitions())) ExampleServer.post(mods, () -> event);
        // Without the mixins Eden Lib's client entry refuses to load; the rest of loading goes on past it.
        List<FMLLoadCompleteEvent> done = mods.stream().map(mod -> mod.getEventBus().post(new FMLLoadCompleteEvent())).toList();
        // The first mod's enqueued work must throw, or the test fails here.
        loadFailure = assertThrows(IllegalStateException.class, done.get(0)::runEnqueuedWork);
        // The second mod's work still runs to completion.
        done.get(1).runEnqueuedWork();

        // The client's first resource load; the mods' shaders load with it.
        Minecraft client = Minecraft.getInstance();
        ExampleServer.post(mods, () -> new RegisterShadersEvent(client.getResourceManager()));
        // Each listener runs synchronously: an already completed barrier, inline executors and
        // join() finish it before the next one starts.
        for (PreparableReloadListener listener : RELOAD.getListeners()) listener.reload(CompletableFuture::completedFuture,
                client.getResourceManager(), InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();

        // The client's game mode and player exist before the server's login payloads reach them.
        Connection connection = new Connection();
        client.gameMode = new MultiPlayerGameMode();
        client.level = new ClientLevel(Level.OVERWORLD);
        // The UUID comes from "OfflinePlayer:" plus the player name, the same name-based UUID an
        // offline-mode server assigns to that name.
        client.player = new LocalPlayer(client.level, new ClientPacketListener(connection, new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + ExampleServer.PLAYER).getBytes(StandardCharsets.UTF_8)), ExampleServer.PLAYER)));
        // Posted before the join, so client listeners see the login first.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player, connection));
        host = ExampleServer.join(gameDir, new PrintStream(System.out, true, StandardCharsets.UTF_8));
        // The local player takes the server player's entity id, which exists only after the join.
        client.player.setId(host.player.getId());
    }

    /** One client tick after one server tick, as the integrated game runs them. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // tickServer is told there is no spare time left in this tick.
            host.server.tickServer(() -> false);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }
}
