// Stand-in for Minecraft's ServerLevel: only the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** A level on the server: its players, its saved data, and its tick (time, then every entity). */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;

    /** The clock goes on from where the world's level data left it. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        gameTime = server.getWorldData().overworldData().getGameTime();
        dayTime = server.getWorldData().overworldData().getDayTime();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public long getSeed() { return 0L; }
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }

    /** Every chunk is loaded and ticking. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    /** Entity events only show on clients; the server has nothing more to do with one. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    /** Saved data under the world folder: data/ for the overworld, DIM-name/data/ for the others. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            String folder = dimension() == OVERWORLD ? "data" : dimension().location().getPath() + "/data";
            dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder).toFile(), server.registryAccess());
        }
        return dataStorage;
    }

    /** Particles are only drawn by clients; returns how many players would get them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return player.level() == this;
    }

    /** Takes an entity out of this level without removing it, as a player changing level is. */
    void detach(Entity entity) {
        entities.remove(entity.getId());
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        for (Entity entity : liveEntities()) {
            if (entity.isRemoved() || entity.level() != this) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            if (entity instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            entity.tick();
            if (entity instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
