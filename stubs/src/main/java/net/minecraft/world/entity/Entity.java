// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity implements IAttachmentHolder, EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public float walkDist;
    public int invulnerableTime;
    public float fallDistance;
    public boolean noPhysics, hasImpulse, hurtMarked, blocksBuilding;
    private boolean onGround, noGravity, invulnerable, glowingTag, invisible, sprinting, swimming, shiftKeyDown;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Collection<ItemEntity> captureDrops;
    private RemovalReason removalReason;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only the old position and these two timers are handled in this stub; the game's baseTick
        // also deals fire damage every 20 burning ticks and updates fluid and portal state.
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = getBbWidth() / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setRot(yRot, xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    /** Into the same level it moves; into another it goes as a copy through changeDimension. */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
                              Set<RelativeMovement> relative, float yRot, float xRot) {
        // The relative set is ignored in this stub, so coordinates and rotation are always
        // absolute, and motion becomes zero because the transition's speed is Vec3.ZERO; the game
        // applies the relative movement flags.
        return changeDimension(new net.minecraft.world.level.portal.DimensionTransition(level, new Vec3(x, y, z),
                Vec3.ZERO, yRot, xRot, net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING)) != null;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void setOldPosAndRot() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /** Moves by the vector, stopped by the level's block collisions unless noPhysics. */
    public void move(MoverType type, Vec3 movement) {
        // MoverType and maxUpStep are ignored in this stub, with no stepping up, fall distance or
        // entity collision, unlike the game's move.
        Vec3 done = noPhysics ? movement : collideBoundingBox(this, movement, bb, level, List.of());
        setPos(position.add(done));
        if (!noPhysics) onGround = movement.y < 0 && done.y != movement.y;
    }

    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape s : shapes) boxes.addAll(s.toAabbs());
        for (VoxelShape s : level.getBlockCollisions(entity, box.expandTowards(movement))) boxes.addAll(s.toAabbs());
        double y = clip(boxes, box, 1, movement.y);
        box = box.move(0, y, 0);
        // This stub always clips X before Z after Y; the game clips the larger of the two
        // horizontal moves first, so corner slides can differ.
        double x = clip(boxes, box, 0, movement.x);
        box = box.move(x, 0, 0);
        double z = clip(boxes, box, 2, movement.z);
        return new Vec3(x, y, z);
    }

    private static double clip(List<AABB> boxes, AABB box, int axis, double d) {
        for (AABB o : boxes) {
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            double[] olo = {o.minX, o.minY, o.minZ}, ohi = {o.maxX, o.maxY, o.maxZ};
            boolean overlap = true;
            for (int i = 0; i < 3; i++)
                if (i != axis && (hi[i] <= olo[i] || lo[i] >= ohi[i])) overlap = false;
            if (!overlap) continue;
            if (d > 0 && hi[axis] <= olo[axis]) d = Math.min(d, olo[axis] - hi[axis]);
            else if (d < 0 && lo[axis] >= ohi[axis]) d = Math.max(d, ohi[axis] - lo[axis]);
        }
        return d;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }

    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot % 360;
        this.xRot = xRot % 360;
    }

    public float getYHeadRot() {
        return 0;
    }

    public void setYHeadRot(float v) {
    }

    public Vec3 getLookAngle() {
        return getViewVector(1);
    }

    public Vec3 getViewVector(float partial) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partial) {
        return getPosition(partial).add(0, getEyeHeight(), 0);
    }

    public Vec3 getPosition(float partial) {
        return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial);
    }

    public float maxUpStep() {
        return 0;
    }

    /** What the look from the eyes hits within the distance: the first block. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        return level.clip(new net.minecraft.world.level.ClipContext(from, from.add(getViewVector(partial).scale(distance)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 v) {
        return position.distanceToSqr(v);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.position());
    }

    public float distanceTo(Entity e) {
        return (float) Math.sqrt(distanceToSqr(e));
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks this entity removed; the level drops removed entities. */
    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) ejectPassengers();
        stopRiding();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPickable() { return false; }
    public boolean isAddedToLevel() { return level.getEntity(id) == this; }

    public boolean shouldRender(double x, double y, double z) {
        return true;
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /** Moves to the transition's level and place; into another level a saved copy goes and this one is removed. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition t) {
        if (isRemoved()) return null;
        Entity moved = this;
        // Passengers are not carried along in this stub: the copy gets none, and they stay on this
        // removed entity, while the game moves each passenger and remounts it.
        if (t.newLevel() != level) {
            moved = type.create(t.newLevel());
            if (moved == null) return null;
            moved.load(saveWithoutId(new CompoundTag()));
            setRemoved(RemovalReason.CHANGED_DIMENSION);
        }
        moved.moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        moved.setDeltaMovement(t.speed());
        if (moved != this) t.newLevel().addFreshEntity(moved);
        t.postDimensionTransition().onTransition(moved);
        return moved;
    }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }

    public boolean isInvulnerableTo(DamageSource source) {
        // Only the out-of-world type gets past invulnerability in this stub; the game checks the
        // bypasses_invulnerability tag, lets creative players through and also makes fire-immune
        // entities immune to fire damage.
        return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        hurtMarked = true;
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        // This stub ignores other.canBeCollidedWith(), which the game accepts as well as
        // isPushable.
        return other.isPushable() && !isPassengerOfSameVehicle(other);
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    /** True when both stand, through any stack of mounts, on the same lowest entity; one on foot is its own. */
    public boolean isPassengerOfSameVehicle(Entity other) {
        return lowestVehicle() == other.lowestVehicle();
    }

    private Entity lowestVehicle() {
        Entity bottom = this;
        while (bottom.vehicle != null) bottom = bottom.vehicle;
        return bottom;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean startRiding(Entity mount, boolean force) {
        // Only a direct loop is refused in this stub, not one through a longer chain of mounts,
        // and force is ignored; the game also checks a loop at any depth and asks the mount
        // whether it takes the passenger.
        if (mount == this || mount == vehicle || mount.vehicle == this) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public boolean startRiding(Entity mount) {
        return startRiding(mount, false);
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void positionRider(Entity passenger) {
        if (passengers.contains(passenger)) passenger.setPos(getX(), getY() + getBbHeight(), getZ());
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean isInWater() { return inFluid(position(), FluidTags.WATER); }
    /**
     * Bubble columns do not count in this stub, unlike the game.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isUnderWater() { return inFluid(getEyePosition(), FluidTags.WATER); }
    public boolean isInLava() { return inFluid(position(), FluidTags.LAVA); }

    /** Whether the point lies below the surface of a fluid of the tag in the level. */
    private boolean inFluid(Vec3 at, TagKey<Fluid> tag) {
        BlockPos pos = BlockPos.containing(at);
        FluidState fluid = level.getFluidState(pos);
        return fluid.is(tag) && at.y < pos.getY() + fluid.getHeight(level, pos);
    }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int v) { remainingFireTicks = v; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean displayFireAnimation() { return remainingFireTicks > 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int v) { ticksFrozen = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isSwimming() { return swimming; }
    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int v) { airSupply = v; }
    public void setSwimming(boolean v) { swimming = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public void setGlowingTag(boolean v) { glowingTag = v; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public boolean shouldShowName() {
        // Any custom name shows in this stub; the game also needs the custom-name-visible flag.
        return hasCustomName();
    }

    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Set<String> getTags() { return tags; }

    /**
     * Empty in this stub; the game plays the sound in the level unless the entity is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    public Collection<ItemEntity> captureDrops() {
        return captureDrops;
    }

    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    public String getEncodeId() {
        var key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            // A text component as JSON, as the game keeps it.
            JsonObject text = new JsonObject();
            // Only the plain string is kept in this stub, so the name's style and nested parts are
            // lost; the game writes the whole component.
            text.addProperty("text", customName.getString());
            tag.putString("CustomName", text.toString());
        }
        // Air supply, frozen ticks, glowing and passengers are not written in this stub, unlike
        // the game.
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            net.minecraft.nbt.Tag written = write(type, value);
            var id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (written != null && id != null) saved.put(id.toString(), written);
        });
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private <T> net.minecraft.nbt.Tag write(AttachmentType<T> type, Object value) {
        return type.write((T) value, registryAccess());
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        setRot(tag.getFloat("YRot"), tag.getFloat("XRot"));
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(readText(tag.getString("CustomName")));
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.parse(key));
            if (type != null) attachments.put(type, type.read(this, saved.get(key), registryAccess()));
        }
        readAdditionalSaveData(tag);
    }

    /** The text of a JSON text component: a JSON string, or an object's "text". */
    private static String readText(String json) {
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonObject() ? element.getAsJsonObject().get("text").getAsString() : element.getAsString();
    }

    // Data attachments: values kept per type, made from the type's default when first read.
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> t.createDefault(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    public void syncData(AttachmentType<?> type) {
    }

    public void syncData(Supplier<? extends AttachmentType<?>> type) {
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
