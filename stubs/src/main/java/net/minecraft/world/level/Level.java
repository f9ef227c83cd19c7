// Stand-in for Minecraft's Level: only the members this project calls. Holds entities and block states
// in memory; every chunk inside the build height counts as loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

public abstract class Level implements LevelAccessor, IAttachmentHolder {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime, dayTime;
    protected boolean thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Holder<Biome> biome;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final LevelLightEngine light = new LevelLightEngine(this);
    private final RecipeManager recipes = new RecipeManager();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = new DimensionType(dimension == NETHER);
        String biomeName = dimension == NETHER ? "nether_wastes" : dimension == END ? "the_end" : "plains";
        this.biome = new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")),
                ResourceLocation.withDefaultNamespace(biomeName)), new Biome());
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server == null ? null : server.registryAccess();
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isThundering() {
        return thundering;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    // data attachments: made from the type's default when first read

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.computeIfAbsent(type.get(), t -> t.createDefault(this));
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return (T) attachments.put(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return (T) attachments.get(type.get());
    }

    // entities

    /** The entity joins unless a handler cancels its join event. */
    public boolean addFreshEntity(Entity entity) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** The entities still in this level; removed ones are dropped here. */
    protected Iterable<Entity> liveEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        if (entity != null && entity.isRemoved()) {
            entities.remove(id);
            return null;
        }
        return entity;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : liveEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // blocks

    @Override
    public int getHeight() {
        // Every dimension gets the overworld's 384-block height from -64 here, while Minecraft's
        // nether and end span 256 blocks from 0.
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Coordinate -30000000 itself counts as outside here, though Minecraft's horizontal range
        // includes it.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    public boolean hasChunk(int x, int z) {
        return Math.abs(x) < 1875000 && Math.abs(z) < 1875000;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        blockEntities.put(entity.getBlockPos().asLong(), entity);
    }

    /** The block entities in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((key, entity) -> {
            BlockPos pos = BlockPos.of(key);
            if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) found.put(pos, entity);
        });
        return found;
    }

    /**
     * The flags are ignored, so no neighbour updates, block callbacks or light changes run, and
     * positions past the horizontal world limit are still written, where Minecraft returns false
     * for them.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(pos.asLong());
        else if (getBlockEntity(pos) != null) getBlockEntity(pos).setBlockState(state);
        if (state.getBlock() instanceof EntityBlock block && getBlockEntity(pos) == null) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Each level here is one biome: plains, nether wastes or the end. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        // Only the world border is checked; a server level in Minecraft also refuses
        // spawn-protected positions.
        return border.isWithinBounds(pos);
    }

    // collisions

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Only cells the box overlaps are read, so a shape taller than one block in the cell
        // below, such as a fence's, is missed; Minecraft scans one cell further and adds the
        // world-border shape near the border.
        int x1 = (int) Math.floor(box.maxX), y1 = (int) Math.floor(box.maxY), z1 = (int) Math.floor(box.maxZ);
        for (int x = (int) Math.floor(box.minX); x <= x1; x++) {
            for (int y = (int) Math.floor(box.minY); y <= y1; y++) {
                for (int z = (int) Math.floor(box.minZ); z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        AABB moved = part.move(x, y, z);
                        if (moved.intersects(box)) shapes.add(Shapes.create(moved));
                    }
                }
            }
        }
        return shapes;
    }

    public Iterable<VoxelShape> getCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box, Entity::canBeCollidedWith)) shapes.add(Shapes.create(other.getBoundingBox()));
        getBlockCollisions(entity, box).forEach(shapes::add);
        return shapes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean noCollision(Entity entity, AABB box) {
        return !getCollisions(entity, box).iterator().hasNext();
    }

    public boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }

    // light and client-side looks

    @Override
    public LevelLightEngine getLightEngine() {
        return light;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Every face is fully lit here, while Minecraft's client level darkens shaded faces other
        // than up, down to half for the bottom face.
        return 1.0F;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver color) {
        // Always white (-1) here, where Minecraft's client level blends the resolver's biome
        // colour.
        return -1;
    }

    // sounds, particles and entity events are not shown here

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double vx, double vy, double vz) {
    }
}
