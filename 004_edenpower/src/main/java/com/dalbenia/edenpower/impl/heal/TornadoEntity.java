/*
 * Runs the tornado spell as an entity through three phases: channeling, active and fading.
 * beginChannel spawns one tornado per caster and records it in the per-server State, both in the
 * caster map and in the live set. channelTick must refresh it every few ticks until release, which
 * fixes a search point ahead of the caster, arms the damage timeline and ends channeling. The
 * server tick then moves it toward the nearest hostile, lets it drop toward the ground, and
 * damages and pulls targets, until finish stamps END and a 20-tick fade ends in discard. Clients
 * get only the synced game-time stamps and sizes, derive size, strength and fade from them, and
 * smooth positions through a motion buffer.
 */
package com.dalbenia.edenpower.impl.heal;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.HostileTargets;
import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseTracker;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** 服务端权威的圆形龙卷风实体，客户端做平滑表现。 */
@EventBusSubscriber(modid = "eden_power")
public final class TornadoEntity extends Entity {
    /**
     * RADIUS and HEIGHT are base dimensions; radius() and height() scale them by size().
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.FLOAT);
    /**
     * START, END and RELEASE are game-time stamps that use -1 for "not yet". RELEASE ends
     * channeling, and END starts the fade.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> END = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.LONG);
    /**
     * DURATION is the length of the active phase in ticks. CHANNEL_TICKS is the planned channel
     * length, clamped to 0..200 in create.
     */
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> RELEASE = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> CHANNEL_TICKS = SynchedEntityData.defineId(TornadoEntity.class, EntityDataSerializers.INT);
    /**
     * Targets whose type is in this tag, or that carry the matching entity tag string, are damaged
     * but never pulled.
     */
    private static final TagKey<EntityType<?>> CONTROL_IMMUNE = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "aerial_slam_immune"));

    /**
     * Per-server runtime state. channels maps each caster to its channeling tornado by object
     * identity. live holds every spawned tornado so maintain can sweep them. damagingTarget is
     * non-null only while SpellDamage.hurt runs, so that knockback from that hit can be cancelled.
     */
    private static final class State {
        final Map<ServerPlayer, TornadoEntity> channels = new IdentityHashMap<>();
        final Set<TornadoEntity> live = new HashSet<>();
        LivingEntity damagingTarget;

        /**
         * Iterates over a copy because discard reaches remove(), which mutates live. Each failure
         * is collected as a suppressed error and thrown only after all fields are reset, so one
         * failing discard neither stops the rest nor leaves stale state.
         */
        void clear() {
            RuntimeException failure = null;
            for (TornadoEntity tornado : List.copyOf(live)) {
                try {
                    if (!tornado.isRemoved()) {
                        tornado.discard();
                    }
                } catch (RuntimeException error) {
                    if (failure == null) {
                        failure = new IllegalStateException("龙卷风实体清理失败");
                    }
                    failure.addSuppressed(error);
                }
            }
            channels.clear();
            live.clear();
            damagingTarget = null;
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * The state is created on demand through state() and reset with State::clear. peek is used
     * where the state must not be created, and its result is null-checked.
     */
    private static final RuntimeScope.Key<State> STATE =
            new RuntimeScope.Key<>(State::new, State::clear);
    private static State state(MinecraftServer server) {
        return SpellRuntime.get(server, STATE);
    }

    /**
     * caster() needs both the UUID lookup and the same object as casterBody, so a player who
     * relogs counts as gone.
     */
    private UUID casterUuid;
    private ServerPlayer casterBody;
    private Vec3 searchCenter = Vec3.ZERO;
    /**
     * settings, timeline, castSource and damage are server-only and are never saved. A tornado
     * without settings finishes on its first server tick.
     */
    private TornadoSpell.Settings settings;
    private TornadoMath.Timeline timeline;
    private DamageSource castSource;
    private float damage;
    /**
     * motionBuffer and clientMotionTick exist only on the client. Server position updates are
     * queued against the client tick counter and replayed one per tick.
     */
    private TornadoMotionBuffer motionBuffer;
    private long clientMotionTick;
    private final TornadoFallState fallState = new TornadoFallState();
    /**
     * Refreshed by channelTick. A gap of more than 3 ticks ends the channel in both tick and
     * maintain.
     */
    private long lastChannelTick;
    private boolean groundVisualReady;
    private double groundVisualTarget;
    private double groundVisualY;
    private double previousGroundVisualY;

    /**
     * With no physics and no gravity, the tornado moves only through setPos in trackNearest and
     * descend.
     */
    public TornadoEntity(EntityType<? extends TornadoEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Builds and configures the entity without adding it to the level. For example, channelTicks
     * of 250 is stored as 200, and -5 as 0.
     */
    private static TornadoEntity create(
            ServerLevel level,
            ServerPlayer caster,
            Vec3 point,
            TornadoSpell.Settings settings,
            int channelTicks
    ) {
        TornadoEntity tornado = new TornadoEntity(ModEntities.TORNADO.get(), level);
        tornado.setPos(point);
        tornado.settings = settings;
        tornado.casterUuid = caster.getUUID();
        tornado.casterBody = caster;
        tornado.lastChannelTick = level.getGameTime();
        tornado.entityData.set(RADIUS, settings.radius());
        tornado.entityData.set(HEIGHT, settings.height());
        tornado.entityData.set(START, level.getGameTime());
        tornado.entityData.set(DURATION, settings.duration());
        tornado.entityData.set(CHANNEL_TICKS, Math.clamp(channelTicks, 0, 200));
        return tornado;
    }

    /**
     * Returns the caster's tornado only while it is still channeling, not fading or removed, and
     * in the caster's dimension. Otherwise it returns null.
     */
    public static TornadoEntity prepared(ServerPlayer caster) {
        Map<ServerPlayer, TornadoEntity> entries = state(caster.serverLevel().getServer()).channels;
        TornadoEntity tornado = entries == null ? null : entries.get(caster);
        return tornado == null
                || tornado.isRemoved()
                || tornado.fading()
                || !tornado.chanting()
                || tornado.level() != caster.level()
                ? null : tornado;
    }

    /**
     * Cancelling first leaves a caster with at most one channeling tornado; the previous one
     * starts fading. If the level rejects the entity, nothing is recorded.
     */
    public static void beginChannel(
            ServerPlayer caster,
            Vec3 point,
            TornadoSpell.Settings settings,
            int channelTicks
    ) {
        cancelChannel(caster);
        ServerLevel level = caster.serverLevel();
        TornadoEntity tornado = create(level, caster, point, settings, channelTicks);
        if (!level.addFreshEntity(tornado)) {
            return;
        }
        state(level.getServer()).live.add(tornado);
        state(level.getServer()).channels.put(caster, tornado);
    }

    /**
     * Must be called at least every 3 ticks while the caster keeps channeling, or the tornado
     * finishes.
     */
    public static void channelTick(ServerPlayer caster) {
        TornadoEntity tornado = prepared(caster);
        if (tornado != null) {
            tornado.lastChannelTick = caster.serverLevel().getGameTime();
        }
    }

    /**
     * Removes the mapping and starts the fade rather than removing the entity at once.
     */
    public static void cancelChannel(ServerPlayer caster) {
        Map<ServerPlayer, TornadoEntity> entries = state(caster.serverLevel().getServer()).channels;
        if (entries == null) {
            return;
        }
        TornadoEntity tornado = entries.remove(caster);
        if (tornado != null && !tornado.isRemoved()) {
            tornado.finish();
        }
    }

    /**
     * Repeats the liveness checks of prepared without the map lookup.
     */
    public boolean readyToRelease(ServerPlayer caster) {
        return !isRemoved()
                && !fading()
                && chanting()
                && level() == caster.level();
    }

    /**
     * Returns false unless the caster has a ready, channeling tornado. Otherwise it switches the
     * tornado to active. The look vector is flattened, so forward (0.6, -0.8, 0) gives direction
     * (1, 0, 0), and a maxDistance of 10 puts searchCenter 10 blocks east. Looking straight up or
     * down gives a zero vector, which leaves searchCenter on the tornado. Damage that is NaN or
     * infinite becomes 0, and 250000 becomes 100000. Setting RELEASE makes chanting() false. The
     * two-argument remove drops the mapping only if it still points at this tornado.
     */
    public static boolean release(ServerPlayer caster, Vec3 forward, float damage) {
        TornadoEntity tornado = prepared(caster);
        if (tornado == null || !tornado.readyToRelease(caster)) {
            return false;
        }
        ServerLevel level = caster.serverLevel();
        Vec3 direction = new Vec3(forward.x, 0.0, forward.z).normalize();
        tornado.searchCenter = tornado.position().add(direction.scale(tornado.settings.maxDistance()));
        tornado.timeline = new TornadoMath.Timeline(tornado.settings.duration(), tornado.settings.interval());
        tornado.damage = Float.isFinite(damage) ? Math.clamp(damage, 0.0F, 100_000.0F) : 0.0F;
        tornado.entityData.set(RELEASE, level.getGameTime());
        tornado.castSource = SpellDamage.damageSource(caster, "eden_power:wind/tornado");
        state(level.getServer()).channels.remove(caster, tornado);
        return true;
    }

    /**
     * A value of -1 marks each time stamp as unset. The other values are defaults until create
     * overwrites them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 1.5F);
        builder.define(HEIGHT, 4.0F);
        builder.define(START, -1L);
        builder.define(END, -1L);
        builder.define(DURATION, 60);
        builder.define(RELEASE, -1L);
        builder.define(CHANNEL_TICKS, 0);
    }

    /** 返回持续时间。 */
    public int duration() {
        return entityData.get(DURATION);
    }

    /** 返回释放后的进度。 */
    public float activeProgress(float partialTick) {
        long release = entityData.get(RELEASE);
        return release < 0L ? 0.0F
                : Mth.clamp((level().getGameTime() - release + partialTick) / duration(), 0.0F, 1.0F);
    }

    /** 当前是否仍在蓄气阶段。 */
    public boolean chanting() {
        return entityData.get(RELEASE) < 0L;
    }

    /** 返回增长年龄，开始消散后固定在消散时刻。 */
    public float growthAge(float partialTick) {
        long start = entityData.get(START);
        long end = entityData.get(END);
        return end >= 0L && start >= 0L
                ? Math.max(0L, end - start)
                : visualAge(partialTick);
    }

    /** 返回体型比例。 */
    public float size(float partialTick) {
        return TornadoMath.size(
                growthAge(partialTick),
                duration() + entityData.get(CHANNEL_TICKS));
    }

    /** 返回龙卷风强度。 */
    public float strength(float partialTick) {
        return TornadoMath.strength(
                growthAge(partialTick),
                entityData.get(CHANNEL_TICKS),
                duration());
    }

    /** 返回当前体型比例对应的半径。 */
    public float radius() {
        return radius(0.0F);
    }

    /** 返回当前体型比例对应的高度。 */
    public float height() {
        return height(0.0F);
    }

    /** 返回当前体型比例对应的半径。 */
    public float radius(float partialTick) {
        return entityData.get(RADIUS) * size(partialTick);
    }

    /** 返回当前体型比例对应的高度。 */
    public float height(float partialTick) {
        return entityData.get(HEIGHT) * size(partialTick);
    }

    /** 返回客户端平滑后的地面高度。 */
    public double visualGroundY(float partialTick) {
        return groundVisualReady
                ? Mth.lerp(partialTick, previousGroundVisualY, groundVisualY)
                : Mth.lerp(partialTick, yo, getY());
    }

    public boolean fading() {
        return entityData.get(END) >= 0L;
    }

    /** 返回单调视觉年龄。 */
    public float visualAge(float partialTick) {
        long start = entityData.get(START);
        return start < 0L ? 0.0F : Math.max(0.0F, level().getGameTime() - start + partialTick);
    }

    /** 返回单调消散进度。 */
    public float fade(float partialTick) {
        return !fading() ? 0.0F
                : Mth.clamp((level().getGameTime() - entityData.get(END) + partialTick) / 20.0F, 0.0F, 1.0F);
    }

    /**
     * Replaces vanilla interpolation: server positions go into the buffer keyed by the client
     * tick, and tick() applies them.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        prepareMotionBuffer();
        motionBuffer.receive(clientMotionTick, x, y, z);
    }

    private void prepareMotionBuffer() {
        if (motionBuffer == null) {
            motionBuffer = new TornadoMotionBuffer(clientMotionTick, getX(), getY(), getZ());
        }
    }

    /**
     * On the client, the first tick seeds all ground values at the current Y so smoothing starts
     * without a jump. Each tick then applies the next buffered position, and the ground value
     * follows Y through two followGround stages.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            prepareMotionBuffer();
            if (!groundVisualReady) {
                double y = getY();
                previousGroundVisualY = y;
                groundVisualY = y;
                groundVisualTarget = y;
                groundVisualReady = true;
            }
            previousGroundVisualY = groundVisualY;
            TornadoMotionBuffer.Point sample = motionBuffer.sample(clientMotionTick++);
            setPos(sample.x(), sample.y(), sample.z());
            groundVisualTarget = TornadoMath.followGround(groundVisualTarget, getY());
            groundVisualY = TornadoMath.followGround(groundVisualY, groundVisualTarget);
            return;
        }
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // A fading tornado only waits for the fade to complete, then discards itself.
        if (fading()) {
            if (fade(0.0F) >= 1.0F) {
                discard();
            }
            return;
        }
        ServerPlayer caster = caster(server);
        if (settings == null) {
            finish();
            return;
        }
        // Channeling ends when the caster is invalid, when channelTick has been missing for more
        // than 3 ticks, or when the age passes the channel length plus 3. For example, a 40-tick
        // channel that starts at 100 finishes at 144, when age 44 > 43.
        if (chanting()) {
            if (caster == null
                    || server.getGameTime() - lastChannelTick > 3L
                    || visualAge(0.0F) > entityData.get(CHANNEL_TICKS) + 3) {
                finish();
            }
            return;
        }
        if (timeline == null || castSource == null) {
            finish();
            return;
        }
        // The release tick itself, where elapsed is 0, does nothing.
        long elapsed = server.getGameTime() - entityData.get(RELEASE);
        if (elapsed <= 0L) {
            return;
        }
        if (elapsed > duration()) {
            finish();
            return;
        }
        if (!timeline.advance()) {
            finish();
            return;
        }
        // A true result means there was no target and the endpoint was reached, which ends the
        // tornado early.
        if (advanceMovement(server, caster, elapsed)) {
            finish();
            return;
        }
        // Without a valid caster the tornado still moves but harms and pulls nothing.
        if (caster != null) {
            affect(server, caster, timeline.damageDue());
        }
        if (elapsed >= duration() || timeline.finished()) {
            finish();
        }
    }

    /**
     * Horizontal tracking runs first, then the vertical drop from the new position. Tracking is
     * skipped without a caster.
     */
    private boolean advanceMovement(ServerLevel server, ServerPlayer caster, long elapsed) {
        boolean arrivedWithoutTarget = caster != null && trackNearest(server, caster, TornadoTracking.speed(elapsed));
        descend(server);
        return arrivedWithoutTarget;
    }

    /** 追踪搜索中心附近最近的目标，没有目标时移向终点；无目标且已到终点时返回 true。 */
    private boolean trackNearest(ServerLevel server, ServerPlayer caster, double speed) {
        LivingEntity target = HostileTargets.nearestTarget(caster, searchCenter, settings.maxDistance());
        Vec3 origin = position();
        Vec3 aim = target == null
                ? searchCenter
                : target.isMultipartEntity()
                ? SpellTargets.closestPoint(SpellTargets.closestBox(target, origin), origin)
                : target.position();
        TornadoMath.Impulse delta = TornadoTracking.step(aim.x - origin.x, aim.z - origin.z, speed);
        if (delta.x() == 0.0 && delta.z() == 0.0) {
            return target == null && TornadoTracking.atEndpoint(searchCenter.x - getX(), searchCenter.z - getZ());
        }
        TornadoGround.Placement placement = TornadoGround.step(
                server, this, origin, origin.x + delta.x(), origin.z + delta.z());
        Vec3 next = placement.point();
        if (server.isPositionEntityTicking(BlockPos.containing(next))) {
            if (placement.supported()) {
                fallState.landed();
            }
            if (!next.equals(origin)) {
                setPos(next);
            }
        }
        return target == null && TornadoTracking.atEndpoint(searchCenter.x - getX(), searchCenter.z - getZ());
    }

    /** 按累计下落速度尝试下落，并更新下落状态。 */
    private void descend(ServerLevel server) {
        double fallDistance = fallState.nextDistance();
        double oldY = getY();
        TornadoGround.Placement placement = TornadoGround.descend(server, this, position(), fallDistance);
        if (placement == null || !server.isPositionEntityTicking(BlockPos.containing(placement.point()))) {
            fallState.blocked();
            return;
        }
        Vec3 next = placement.point();
        if (!next.equals(position())) {
            setPos(next);
        }
        fallState.accept(oldY, next.y, placement.supported());
    }

    /**
     * Pulls across a wider radius than it damages, and is skipped if the area is not loaded.
     * Damage needs a due timeline tick, positive damage, and the body inside the inner cylinder;
     * multipart targets also count if any visible part is inside. damagingTarget is saved and
     * restored around hurt so nested damage sees the right entity. Only targets still alive
     * afterwards are pulled.
     */
    private void affect(ServerLevel server, ServerPlayer caster, boolean damageDue) {
        float damageRadius = radius();
        float pullRadius = TornadoMath.pullRadius(damageRadius);
        float effectHeight = height();
        AABB area = TornadoGround.bounds(position(), pullRadius, effectHeight);
        if (!TornadoGround.loaded(server, area)) {
            return;
        }
        float pullStrength = strength(0.0F);
        for (LivingEntity target : SpellTargets.query(server, area, entity -> legal(caster, entity))) {
            Vec3 body = visibleBody(server, target, pullRadius, effectHeight);
            if (body == null) {
                continue;
            }
            boolean hitsInner = damageDue
                    && damage > 0.0F
                    && (TornadoMath.inside(body.x - getX(), body.y - getY(), body.z - getZ(), damageRadius, effectHeight)
                    || target.isMultipartEntity() && visibleBody(server, target, damageRadius, effectHeight) != null);
            if (hitsInner) {
                State runtime = state(server.getServer());
                LivingEntity previous = runtime.damagingTarget;
                runtime.damagingTarget = target;
                try {
                    SpellDamage.hurt(caster, target, castSource, damage);
                } finally {
                    runtime.damagingTarget = previous;
                }
            }
            if (target.isAlive() && !target.isRemoved()) {
                pull(target, body, pullRadius, pullStrength);
            }
        }
    }

    /**
     * Finds the first body or part whose sample point lies inside the cylinder and can be seen
     * from the tornado axis at that point's height. Multipart targets use the point nearest the
     * centre, others the box centre. Returns that point, or null.
     */
    private Vec3 visibleBody(ServerLevel server, LivingEntity target, float radius, float effectHeight) {
        Vec3 center = position();
        boolean multipart = target.isMultipartEntity();
        Entity body = SpellTargets.firstBody(target, box -> {
            Vec3 point = multipart ? SpellTargets.closestPoint(box, center) : box.getCenter();
            return TornadoMath.inside(
                    point.x - center.x,
                    point.y - center.y,
                    point.z - center.z,
                    radius,
                    effectHeight)
                    && TornadoGround.visible(server, this, new Vec3(center.x, point.y, center.z), point);
        });
        return body == null
                ? null
                : multipart
                ? SpellTargets.closestPoint(body.getBoundingBox(), center)
                : body.getBoundingBox().getCenter();
    }

    /**
     * Players are valid targets only when the server allows PvP.
     */
    private static boolean legal(ServerPlayer caster, LivingEntity target) {
        return target.isAttackable()
                && !(target instanceof ArmorStand)
                && DomainCollapseTracker.canAffect(caster, target)
                && (!(target instanceof Player) || caster.serverLevel().getServer().isPvpAllowed());
    }

    /**
     * Riders and control-immune entities are never pulled.
     */
    private void pull(LivingEntity target, Vec3 body, float pullRadius, float pullStrength) {
        if (target.isPassenger()
                || target.getType().is(CONTROL_IMMUNE)
                || target.getTags().contains("eden_power:aerial_slam_immune")) {
            return;
        }
        Vec3 motion = target.getDeltaMovement();
        TornadoMath.Impulse delta = TornadoMath.pull(
                getX() - body.x, getZ() - body.z, motion.x, motion.z,
                pullRadius, target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE),
                settings.edge() * pullStrength,
                settings.center() * pullStrength,
                settings.cap() * pullStrength,
                settings.swirl());
        // Zero-length impulses are dropped, which also keeps the division below finite.
        double strength = Math.hypot(delta.x(), delta.z());
        if (strength < 1.0e-8) {
            return;
        }
        // The event ratio is the negated impulse, matching knockback's convention that the push
        // goes opposite to the ratio.
        LivingKnockBackEvent event = new LivingKnockBackEvent(
                target, (float) strength, -delta.x() / strength, -delta.z() / strength);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || !Float.isFinite(event.getStrength())) {
            return;
        }
        // Listeners can only weaken the pull, never amplify it. For example, an impulse of length
        // 0.4 that a listener sets to 0.2 gives factor 0.5. hurtMarked sends the new velocity to
        // the client.
        double factor = Math.clamp(event.getStrength() / strength, 0.0, 1.0);
        target.setDeltaMovement(motion.add(delta.x() * factor, 0.0, delta.z() * factor));
        target.hurtMarked = true;
    }

    /**
     * Returns the caster only if it is the same object, alive, not removed, not a spectator and in
     * this level.
     */
    private ServerPlayer caster(ServerLevel server) {
        ServerPlayer player = casterUuid == null
                ? null
                : server.getServer().getPlayerList().getPlayer(casterUuid);
        return player == null
                || player != casterBody
                || !player.isAlive()
                || player.isRemoved()
                || player.isSpectator()
                || player.level() != server
                ? null : player;
    }

    /**
     * Calling this again while fading does nothing. After release, END is capped at the scheduled
     * end. With release 100, duration 60 and time 165, END is 160, so the fade is already at 0.25.
     * The caster mapping is removed only if it still points here.
     */
    private void finish() {
        if (fading()) {
            return;
        }
        if (timeline != null) {
            timeline.stop();
        }
        long now = level().getGameTime();
        entityData.set(END, chanting()
                ? now
                : Math.min(now, entityData.get(RELEASE) + duration()));
        castSource = null;
        if (level() instanceof ServerLevel server) {
            State runtime = SpellRuntime.peek(server.getServer(), STATE);
            if (runtime != null) {
                runtime.channels.remove(casterBody, this);
            }
        }
    }

    /**
     * Cancels any knockback aimed at the entity that affect is hurting, leaving pull as the only
     * push.
     */
    @SubscribeEvent
    public static void suppressDamageKnockback(LivingKnockBackEvent event) {
        State runtime = SpellRuntime.peek(event.getEntity(), STATE);
        if (runtime != null && event.getEntity() == runtime.damagingTarget) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs after each server tick over a copy of live. It applies the same end and discard rules
     * as tick(), so tornadoes that are not being ticked still finish and get discarded.
     */
    @SubscribeEvent
    public static void maintain(ServerTickEvent.Post event) {
        State runtime = SpellRuntime.peek(event.getServer(), STATE);
        if (runtime == null || runtime.live.isEmpty()) {
            return;
        }
        Set<TornadoEntity> entries = runtime.live;
        for (TornadoEntity tornado : List.copyOf(entries)) {
            if (tornado.isRemoved()) {
                entries.remove(tornado);
                continue;
            }
            ServerLevel level = (ServerLevel) tornado.level();
            long now = level.getGameTime();
            if (!tornado.fading()) {
                if (tornado.chanting()) {
                    if (tornado.caster(level) == null || now - tornado.lastChannelTick > 3L) {
                        tornado.finish();
                    }
                } else if (now >= tornado.entityData.get(RELEASE) + tornado.duration()) {
                    tornado.finish();
                }
            }
            if (tornado.fade(0.0F) >= 1.0F) {
                tornado.discard();
            }
        }
    }

    /**
     * Discards every tracked tornado and resets the state when the server stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        State runtime = SpellRuntime.peek(event.getServer(), STATE);
        if (runtime != null) {
            runtime.clear();
        }
    }

    /**
     * Keeps channels and live consistent however the entity is removed.
     */
    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        if (level() instanceof ServerLevel server) {
            State runtime = SpellRuntime.peek(server.getServer(), STATE);
            if (runtime != null) {
                runtime.channels.remove(casterBody, this);
                runtime.live.remove(this);
            }
        }
    }

    /**
     * Pads the box by 2.25 radii plus 0.16 of the height; radius 3 and height 8 give 6.75 + 1.28 =
     * 8.03. The box also spans the smoothed ground range.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        double padding = radius(1.0F) * 2.25 + height(1.0F) * 0.16;
        double lowY = groundVisualReady ? Math.min(previousGroundVisualY, groundVisualY) : getY();
        double highY = groundVisualReady ? Math.max(previousGroundVisualY, groundVisualY) : getY();
        return new AABB(getX() - padding, Math.min(getY(), lowY) - padding, getZ() - padding,
                getX() + padding, Math.max(getY(), highY) + height(1.0F) + padding, getZ() + padding);
    }

    /**
     * The tornado ignores all damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Nothing is saved, so a reloaded tornado has no settings and finishes on its first server
     * tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
