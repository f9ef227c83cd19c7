package com.dalbenia.example;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Does NeoForge's part for a dedicated server: loads the mods found on the class path, starts a
 * server in the game folder given as the first argument, logs one operator in and runs each line of
 * standard input as that player's command, printing the replies and the messages the player gets; a
 * dead player is respawned, as its client asks. End of input stops the server.
 */
public final class ExampleServer {
    public static final String PLAYER = "Dev";
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    private static final Optional<String> END = Optional.empty();

    public static void main(String[] args) throws Exception {
        run(Path.of(args.length > 0 ? args[0] : "run"), System.in, System.out);
    }

    public final MinecraftServer server;
    /** The operator; a new player object after each respawn. */
    public ServerPlayer player;
    private final CommandSource replies;
    private CommandSourceStack source;

    private ExampleServer(MinecraftServer server, ServerPlayer player, CommandSource replies) {
        this.server = server;
        this.player = player;
        this.replies = replies;
        this.source = player.createCommandSourceStack().withSource(replies);
    }

    public static void run(Path gameDir, InputStream input, PrintStream out) throws Exception {
        ExampleServer host = start(gameDir, out);
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                in.lines().forEach(line -> lines.add(Optional.of(line)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; the lines that come in between two ticks run in between.
        for (long next = System.nanoTime(); ; ) {
            long deadline = next += 50_000_000L;
            host.respawn();
            host.server.tickServer(() -> System.nanoTime() < deadline);
            Optional<String> line;
            while ((line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                if (line.isEmpty()) {
                    host.stop();
                    return;
                }
                host.command(line.get());
            }
        }
    }

    /** Loads the mods, starts the server in gameDir and logs the operator in; replies go to out. */
    public static ExampleServer start(Path gameDir, PrintStream out) throws Exception {
        dispatch(load(gameDir, Dist.DEDICATED_SERVER), FMLLoadCompleteEvent::new);
        return join(gameDir, out);
    }

    /** Loads the mods of that side up to load complete, which the caller fires. */
    public static List<ModContainer> load(Path gameDir, Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        List<ModContainer> mods = loadMods();
        // The mods' common configs, then the registries, the attributes and the lifecycle events.
        mods.forEach(mod -> mod.getConfigs().stream().filter(c -> c.getType() == ModConfig.Type.COMMON).forEach(ModConfig::load));
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // puts NeoForge's registries beside the vanilla ones
        BuiltInRegistries.REGISTRY.forEach(registry -> post(mods, () -> new RegisterEvent(registry.key(), registry)));
        post(mods, () -> new EntityAttributeModificationEvent(DefaultAttributes.suppliers()));
        dispatch(mods, FMLCommonSetupEvent::new);
        post(mods, RegisterPayloadHandlersEvent::new);
        return mods;
    }

    /** Starts the server in gameDir and logs the operator in; replies and the messages the player gets go to out. */
    public static ExampleServer join(Path gameDir, PrintStream out) {
        MinecraftServer server = new MinecraftServer(gameDir, gameDir.resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        server.reloadResources();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8)), PLAYER);
        server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player));
        // The player's client shows the system messages it gets: in the chat, or over the hotbar.
        server.getPlayerList().placeNewPlayer(new Connection() {
            @Override public void send(Packet<?> packet) {
                if (packet instanceof ClientboundSystemChatPacket chat) out.println((chat.overlay() ? "[ACTION BAR] " : "") + chat.content().getString());
            }
        }, player);
        return new ExampleServer(server, player, new CommandSource() {
            public void sendSystemMessage(Component message) { out.println(message.getString()); }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
        });
    }

    /** Runs one line as the player's command. */
    public void command(String line) {
        if (!line.isBlank()) server.getCommands().performPrefixedCommand(source, line);
    }

    /** Once the player has died, asks the server to respawn it, as the respawn button of its client does. */
    public void respawn() {
        if (!player.isDeadOrDying()) return;
        player = server.getPlayerList().respawn(player);
        source = player.createCommandSourceStack().withSource(replies);
    }

    /** Logs the player out and stops the server. */
    public void stop() {
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /**
     * Finds the {@code @Mod} and {@code @EventBusSubscriber} classes under com/dalbenia on the class
     * path, as FML's scan does, and constructs the mods of this side in mod id order (eden_lib before
     * eden_power, which depends on it), each on its own bus, its subscribers registered after it.
     */
    private static List<ModContainer> loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, List<Class<?>>> modClasses = new TreeMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("com/dalbenia"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { /* open already */ }
            }
            Path packages = Path.of(uri), root = packages.getParent().getParent();
            try (Stream<Path> files = Files.walk(packages)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/")) continue;
                    String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) modClasses.computeIfAbsent(mod.value(), id -> new ArrayList<>()).add(type);
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) subscribers.add(type);
                }
            }
        }
        Map<String, ModContainer> mods = new LinkedHashMap<>();
        modClasses.keySet().forEach(id -> mods.put(id, new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build())));
        ModList.init(List.copyOf(mods.values()));
        LOGGER.info("Loading mods {}", mods.keySet());
        for (ModContainer mod : mods.values()) {
            // The common entry first, then the one of this side.
            for (Class<?> type : modClasses.get(mod.getModId()).stream().sorted(Comparator.comparingInt(t -> -t.getAnnotation(Mod.class).dist().length)).toList()) construct(type, mod);
            for (Class<?> type : subscribers) {
                if (!type.getAnnotation(EventBusSubscriber.class).modid().equals(mod.getModId())) continue;
                // Each listener goes to the bus of its event: mod-bus events to the mod's bus, the rest to the game bus.
                for (Method method : type.getDeclaredMethods()) {
                    SubscribeEvent on = method.getAnnotation(SubscribeEvent.class);
                    if (on == null) continue;
                    Class<? extends Event> event = method.getParameterTypes()[0].asSubclass(Event.class);
                    method.setAccessible(true);
                    (IModBusEvent.class.isAssignableFrom(event) ? mod.getEventBus() : NeoForge.EVENT_BUS).addListener(on.priority(), on.receiveCanceled(), event, e -> {
                        try { method.invoke(null, e); } catch (InvocationTargetException x) { throw x.getCause() instanceof RuntimeException r ? r : new RuntimeException(x.getCause()); } catch (IllegalAccessException x) { throw new IllegalStateException(x); }
                    });
                }
            }
        }
        return List.copyOf(mods.values());
    }

    /** FML hands the constructor what its parameters ask for: the mod bus, the container, the side. */
    private static void construct(Class<?> type, ModContainer mod) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> p == IEventBus.class ? mod.getEventBus()
                : p == ModContainer.class ? mod : p == Dist.class ? FMLEnvironment.dist : null).toArray();
        constructor.newInstance(args);
    }

    public static void post(List<ModContainer> mods, Supplier<? extends Event> event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event.get());
    }

    /** Each mod gets its own event; the work they enqueue runs after all of them, in mod order. */
    public static void dispatch(List<ModContainer> mods, Supplier<? extends ParallelDispatchEvent> event) {
        List<ParallelDispatchEvent> posted = mods.stream().map(mod -> mod.getEventBus().post(event.get())).toList();
        posted.forEach(ParallelDispatchEvent::runEnqueuedWork);
    }
}
