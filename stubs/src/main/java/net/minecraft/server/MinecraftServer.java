// Stand-in for Minecraft's MinecraftServer: only the members this project calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;

/**
 * A server in this process: one overworld, a player list, a command tree and a task queue. The
 * thread that builds it is its thread; queued tasks run at the start of each tick.
 */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final PrimaryLevelData worldData;
    private int tickCount;
    private long averageTickTimeNanos;

    public MinecraftServer(Path serverDirectory, Path worldDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.worldData = loadLevelData(worldDirectory);
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public PlayerList getPlayerList() { return playerList; }
    public WorldData getWorldData() { return worldData; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipes; }

    /** Loads the data packs on the class path: the server's own listeners, then those the mods add. */
    public void reloadResources() {
        ResourceManager data = MultiPackResourceManager.fromClassPath("data");
        // Data-pack damage types (data/<ns>/damage_type/<name>.json) join the damage type registry.
        Registry<DamageType> damageTypes = registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        data.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = file.withPath(file.getPath().substring(12, file.getPath().length() - 5));
            // An id already in the registry is skipped, so a pack cannot replace a damage type
            // here; in Minecraft a pack's file with the same id overrides the vanilla one.
            if (damageTypes.containsKey(id)) return;
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                damageTypes.register(ResourceKey.create(Registries.DAMAGE_TYPE, id),
                        new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Data-pack loot tables (data/<ns>/loot_table/<path>.json): each roll gives one of every item entry of the pools.
        data.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                List<ItemStack> items = new ArrayList<>();
                for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                    for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        JsonObject item = entry.getAsJsonObject();
                        // Rolls, weights, conditions, functions and entries of other types are
                        // ignored here, whereas Minecraft's loot tables apply them.
                        if (item.get("type").getAsString().equals("minecraft:item"))
                            items.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.get("name").getAsString()))));
                    }
                }
                reloadableRegistries.lootTables.put(file.withPath(file.getPath().substring(11, file.getPath().length() - 5)), new LootTable(items));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The vanilla damage types register as their class loads; the tags name them.
        damageTypes.getHolderOrThrow(DamageTypes.GENERIC);
        BuiltInRegistries.REGISTRY.forEach(registry -> TagLoader.bind(registry, data));
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(advancements, recipes));
        listeners.addAll(NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        ProfilerFiller profiler = new ProfilerFiller() {
            @Override public void push(String name) {}
            @Override public void pop() {}
        };
        // Listeners run one after another on this thread, each finished before the next, with a
        // barrier that waits for nothing and profilers that record nothing; Minecraft runs them on
        // worker threads, meeting at a shared barrier.
        for (PreparableReloadListener listener : listeners) {
            listener.reload(CompletableFuture::completedFuture, data, profiler, profiler, Runnable::run, this).join();
        }
    }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    /**
     * Fixed to true here; Minecraft returns the server's PvP setting.
     */
    public boolean isPvpAllowed() { return true; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Operators get level 4 (all commands); other players level 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Minecraft takes an operator's level from the op entry or the configured op level, so it
        // can be below 4 there.
        return playerList.isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // Placed at the origin; Minecraft places the server's source at the overworld spawn point.
        return new CommandSourceStack(this, Vec3.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tell(task);
    }

    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * Both submit methods always queue the task, even when called on the server thread;
     * Minecraft's submit runs it at once there.
     */
    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tell(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> done = new CompletableFuture<>();
        tell(() -> {
            try {
                done.complete(task.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    private void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("A queued server task failed", e);
            }
        }
    }

    /** One game tick: the queued tasks, the tick events, and every level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // No autosave here: level data reaches disk only in stopServer, while Minecraft also saves
        // at a fixed interval of ticks.
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        long took = System.nanoTime() - start;
        averageTickTimeNanos = averageTickTimeNanos == 0 ? took : (averageTickTimeNanos * 99 + took) / 100;
    }

    /** Saves every player and level's data, then takes the players off. */
    public void stopServer() {
        runAllTasks();
        playerList.removeAll();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        saveLevelData();
    }

    /** level.dat in the world folder keeps the level data under Data; a world without one starts afresh. */
    private static PrimaryLevelData loadLevelData(Path worldDirectory) {
        String name = worldDirectory.getFileName().toString();
        Path file = worldDirectory.resolve("level.dat");
        if (!Files.exists(file)) return new PrimaryLevelData(name);
        try {
            return PrimaryLevelData.parse(name, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The overworld's clock goes into the level data, which is written to level.dat. */
    private void saveLevelData() {
        worldData.setGameTime(overworld().getGameTime());
        worldData.setDayTime(overworld().getDayTime());
        CompoundTag root = new CompoundTag();
        root.put("Data", worldData.createTag());
        try {
            Files.createDirectories(worldDirectory);
            NbtIo.writeCompressed(root, worldDirectory.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
}
