/*
 * Moves a floating entity that carries a list of item stacks back to one owning player, and
 * smooths its movement on the client. Each server tick, tickServer counts down the lifetime and
 * looks up the owner by UUID. Once the owner comes within the configured radius, the entity walks
 * through charge, approach, orbit and mist, placed on polar coordinates around the owner's feet
 * that DeathCrystalFlightPlan computes. The phase number and mist progress are copied into synced
 * entity data; the client reads them to drive DeathCrystalVisualState, while lerpTo and tickClient
 * ease the position toward server updates. The mist phase ends by putting the stacks into the
 * owner's death slots or inventory and discarding the entity; running out of lifetime instead
 * drops or discards the items.
 */
package com.dalbenia.edenpower.impl.server.deathcrystal;

import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.particle.KeepsakeMistParticles;
import com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData;
import com.dalbenia.edenpower.impl.server.compat.DeathSlotRestore;
import com.dalbenia.edenpower.impl.util.DeathCrystalFlightPlan;
import com.dalbenia.edenpower.impl.util.DeathCrystalVisualState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 死亡水晶实体，阶段机 <b>待机 → 蓄力 → 出击 → 绕行 → 迷雾</b>：
 * <ul>
 *   <li>待机（IDLE）：原地等待属主进入收集半径</li>
 *   <li>蓄力（CHARGE）：就地缓慢上浮</li>
 *   <li>出击（APPROACH）：按 {@link DeathCrystalFlightPlan} 从起点飞向属主，飞行时长随距离计算</li>
 *   <li>绕行（ORBIT）：以固定半径和高度绕属主旋转</li>
 *   <li>迷雾（MIST）：沿迷雾路径运动并喷出迷雾粒子，结束时爆散并归还物品</li>
 * </ul>
 * 服务端逐 tick 驱动位置；客户端只负责平滑与动画。
 */
public class DeathCrystalEntity extends Entity {
    // 阶段机：待机/蓄力/出击/绕行/迷雾
    public static final int PHASE_IDLE = 0;
    /**
     * Phase numbers are stored both in NBT and in DATA_PHASE, so changing a value changes how
     * saved crystals resume; tickServer's switch sends any unknown number to stopFlying.
     */
    public static final int PHASE_CHARGE = 1;
    public static final int PHASE_APPROACH = 2;
    public static final int PHASE_ORBIT = 3;
    public static final int PHASE_MIST = 4;

    /** 蓄力阶段的上浮速率（格/tick）。 */
    private static final double CHARGE_RISE = 0.012;
    /** 绕行半径（格）。 */
    private static final double ORBIT_RADIUS = 1.1;
    /** 持久化用的 NBT 键。 */
    private static final String K_OWNER = "owner";
    /**
     * Renaming any key makes readAdditionalSaveData fall back to its defaults for existing saves;
     * the journey flag is written under a literal key rather than one of these constants.
     */
    private static final String K_OWNER_NAME = "owner_name";
    private static final String K_REMAINING = "remaining";
    private static final String K_ITEMS = "items";
    private static final String K_PHASE = "phase";
    private static final String K_PHASE_TICKS = "phase_ticks";
    private static final String K_APPROACH_TICKS = "approach_ticks";
    private static final String K_APPROACH_ANGLE = "approach_angle";
    private static final String K_APPROACH_RADIUS = "approach_radius";
    private static final String K_APPROACH_HEIGHT = "approach_height";
    private static final String K_MIST = "mist";

    // 同步给客户端的阶段与迷雾进度
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(DeathCrystalEntity.class, EntityDataSerializers.INT);

    /**
     * setMistData clamps this to 0..1 on the server; readAdditionalSaveData writes the saved float
     * straight into it.
     */
    private static final EntityDataAccessor<Float> DATA_MIST =
            SynchedEntityData.defineId(DeathCrystalEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Null means no owner: tickServer discards the entity on its next server tick, and a save
     * without the owner key loads back as null.
     */
    private UUID ownerId;
    /** Whether returning these items counts as a journey death return; persisted. */
    private boolean journeyDeath;

    /** Sets the journey-death flag. */
    public void confirmJourneyDeath(boolean value) {
        // readAdditionalSaveData recomputes this on load, and deposit records the journey node
        // only while it is true.
        journeyDeath = value;
    }

    /**
     * setOwner maps null to empty, so addAdditionalSaveData can write it without a check.
     */
    private String ownerName = "";
    /** 剩余寿命（tick），归零时过期。 */
    private int remaining = Integer.MAX_VALUE;
    /**
     * setItems keeps its own list, so removals made in expire do not touch the caller's list; the
     * stacks themselves are shared.
     */
    private List<ItemStack> items = new java.util.ArrayList<>();

    // 阶段机本体；阶段号同时写进 DATA_PHASE 供客户端使用。
    private int phase = PHASE_IDLE;
    /**
     * Ticks spent in the current phase; tickServer increments it before calling the phase handler,
     * so the first handler call of a phase sees 1, not 0.
     */
    private int phaseTicks;
    /** 本轮出击起点是否已捕获；读档时已在飞行中则不重新捕获。 */
    private boolean approachAnchored;

    /** 本轮出击时长（tick），随起点到属主的距离计算。 */
    private int approachTicks = 8;
    /** 出击起点相对属主的方位/水平距离/高度。 */
    private double approachStartAngle;
    /**
     * These defaults match the fallbacks in readAdditionalSaveData and are replaced by
     * anchorApproach before the first approach position is computed.
     */
    private double approachStartRadius = ORBIT_RADIUS;
    private double approachStartHeight = 1.1;

    /** 客户端的插值与动画状态。 */
    private final DeathCrystalVisualState visualState = new DeathCrystalVisualState();

    /**
     * Set on every construction, so fresh and loaded crystals both pass through blocks, float,
     * take no damage, do not block placement and glow.
     */
    public DeathCrystalEntity(EntityType<? extends DeathCrystalEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        blocksBuilding = false;
        setNoGravity(true);
        setInvulnerable(true);
        setGlowingTag(true);
    }

    /**
     * Factory with the constructor's shape, usable where an entity type needs a creation function.
     */
    public static DeathCrystalEntity create(EntityType<DeathCrystalEntity> type, Level level) {
        return new DeathCrystalEntity(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both slots start at idle and zero mist, so a client that sees the entity before any
        // update shows it resting.
        builder.define(DATA_PHASE, PHASE_IDLE);
        builder.define(DATA_MIST, 0F);
    }

    public void setOwner(UUID ownerId, String ownerName) {
        this.ownerId = ownerId;
        this.ownerName = ownerName == null ? "" : ownerName;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public void setItems(List<ItemStack> items) {
        // Shallow copy: the list is new but the ItemStack objects are the caller's.
        this.items = new java.util.ArrayList<>(items);
    }

    /**
     * tickServer decrements before testing, so a value of 1, 0 or less expires on the next server
     * tick.
     */
    public void setRemaining(int ticks) {
        this.remaining = ticks;
    }

    public int phase() {
        // Reads the synced slot rather than the phase field, so it gives the same answer on the
        // client, where the field is never advanced.
        return entityData.get(DATA_PHASE);
    }

    public float mistProgress() {
        return entityData.get(DATA_MIST);
    }

    /** 客户端：插值后的迷雾进度。 */
    public float mistProgress(float partialTick) {
        return visualState.mist(partialTick);
    }

    /** 客户端：插值后的自转角度（度）。 */
    public double spinDegrees(float partialTick) {
        return visualState.spin(partialTick);
    }

    /** 是否处于非待机阶段。 */
    public boolean isFlying() {
        // Any value other than idle counts, including unknown numbers.
        return phase() != PHASE_IDLE;
    }

    /**
     * 客户端：把服务端发来的位置交给视觉状态平滑；视觉状态要求直接跳转时立即定位。
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int lerpSteps) {
        // Only the client smooths positions; on the server the default handling is kept.
        if (!level().isClientSide()) {
            super.lerpTo(x, y, z, yaw, pitch, lerpSteps);
            return;
        }

        Vec3 target = new Vec3(x, y, z);
        // receivePosition decides between easing toward the target and jumping; on a jump,
        // setOldPosAndRot also moves the previous-frame position so rendering does not sweep from
        // the old spot.
        if (visualState.receivePosition(position(), target, yaw, pitch, lerpSteps)) {
            setPos(target);
            setRot(yaw, pitch);
            setOldPosAndRot();
        }
    }

    /** 当前插值目标；没有目标时返回当前位置与朝向。 */
    public double lerpTargetX() {
        // These getters fall back to the live position and rotation when no target is pending.
        return visualState.hasPositionTarget() ? visualState.targetPosition().x : getX();
    }

    public double lerpTargetY() {
        return visualState.hasPositionTarget() ? visualState.targetPosition().y : getY();
    }

    public double lerpTargetZ() {
        return visualState.hasPositionTarget() ? visualState.targetPosition().z : getZ();
    }

    public float lerpTargetYRot() {
        return visualState.hasPositionTarget() ? visualState.targetYaw() : getYRot();
    }

    public float lerpTargetXRot() {
        return visualState.hasPositionTarget() ? visualState.targetPitch() : getXRot();
    }

    /** 客户端：向插值目标推进位置并推进动画。 */
    private void tickClient() {
        // Without a target the entity stays where the last jump or step left it.
        if (visualState.hasPositionTarget()) {
            DeathCrystalVisualState.Movement next = visualState.advancePosition(position(), getYRot(), getXRot());
            setPos(next.position());
            setRot(next.yaw(), next.pitch());
        }

        // 按阶段与迷雾进度推进动画。
        visualState.tickAnimation(isFlying(), phase() == PHASE_MIST, mistProgress());
    }

    /**
     * 扩大剔除包围盒，避免超出碰撞箱的视觉效果被裁掉。
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return super.getBoundingBoxForCulling().inflate(1.2);
    }

    @Override
    public void tick() {
        // super.tick runs on both sides; the client returns before any server logic.
        super.tick();

        if (level().isClientSide()) {
            tickClient();
            return;
        }

        tickServer();
    }

    // ───────────────────────────── 服务端阶段机 ─────────────────────────────

    private void tickServer() {
        // An ownerless crystal can never be delivered, so it is removed at once without dropping
        // its items.
        if (ownerId == null) {
            discard();
            return;
        }
        // Lifetime counts down every tick, including while idle or while the owner is away; the
        // pre-decrement means remaining = 1 expires on this tick.
        if (--remaining <= 0) {
            expire();
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level();
        MinecraftServer srv = serverLevel.getServer();
        // The owner is looked up by UUID each tick, so a flight pauses while the owner is offline,
        // dead, spectating or in another level.
        ServerPlayer owner = srv == null ? null : srv.getPlayerList().getPlayer(ownerId);
        // Any of these returns the crystal to idle where it currently is, since stopFlying does
        // not move it; the next flight recaptures its start from there.
        if (owner == null || !owner.isAlive() || owner.isSpectator()
                || owner.level() != serverLevel) {
            stopFlying();                                    // 属主不可用：回到待机
            return;
        }

        // Nothing happens until the owner is within collectRadius; startCharge then resets
        // phaseTicks, so charge() also runs on this same tick with phaseTicks 1.
        if (phase == PHASE_IDLE) {
            // 待机：属主进入收集半径才开始蓄力
            if (this.position().distanceTo(owner.position()) > DeathCrystalConfig.collectRadius()) return;
            startCharge();
        }

        phaseTicks++;
        // The default branch covers idle and any unknown saved phase number.
        switch (phase) {
            case PHASE_CHARGE -> charge();
            case PHASE_APPROACH -> approach(owner);
            case PHASE_ORBIT -> orbit(owner);
            case PHASE_MIST -> mist(owner);
            default -> stopFlying();
        }
    }

    /** 进入蓄力阶段。 */
    private void startCharge() {
        phase = PHASE_CHARGE;
        phaseTicks = 0;
        approachAnchored = false;
        setPhaseData();
    }

    private void charge() {
        // 缓慢上浮，4 tick 后开始出击
        setPos(getX(), getY() + CHARGE_RISE, getZ());
        // phaseTicks reaches 4 on the fourth charge call, so the crystal rises 4 × 0.012 = 0.048
        // blocks before approaching.
        if (phaseTicks >= 4) enter(PHASE_APPROACH);
    }

    /**
     * 出击：按飞行计划从起点飞向属主，到时进入绕行。
     */
    private void approach(ServerPlayer owner) {
        // The start is captured on the first approach tick; a crystal loaded mid-approach keeps
        // its saved start instead.
        if (!approachAnchored) {
            anchorApproach(owner);
        }
        // The flight plan receives the captured start, the total duration and the elapsed ticks;
        // positions are relative to the owner's current feet, so the path follows a moving owner.
        setRelativePosition(
                owner,
                DeathCrystalFlightPlan.approachRadius(approachStartRadius, approachTicks, phaseTicks),
                DeathCrystalFlightPlan.approachAngle(approachStartAngle, approachTicks, phaseTicks),
                DeathCrystalFlightPlan.approachHeight(approachStartHeight, approachTicks, phaseTicks));
        // At phaseTicks equal to approachTicks it switches to orbit, which starts from
        // approachEndAngle of the same start angle and duration.
        if (phaseTicks >= approachTicks) enter(PHASE_ORBIT);
    }

    /**
     * 以当前位置为出击起点，并按到属主胸口的距离计算飞行时长。
     */
    private void anchorApproach(ServerPlayer owner) {
        // Example: a crystal 3 blocks along +x and 4 along +z from the owner gives start angle
        // atan2(4, 3) ≈ 0.927 rad and start radius 5; height is measured from the owner's feet.
        double dx = getX() - owner.getX();
        double dz = getZ() - owner.getZ();
        approachStartAngle = Math.atan2(dz, dx);
        approachStartRadius = Math.hypot(dx, dz);
        approachStartHeight = getY() - owner.getY();
        // Duration uses the straight-line distance to the chest rather than the horizontal radius,
        // so a crystal high above the owner is given a longer flight.
        approachTicks = DeathCrystalFlightPlan.approachTicks(
                chest(owner).distanceTo(position()), DeathCrystalConfig.flySpeed());
        approachAnchored = true;
    }

    /**
     * 绕行：从出击终点的角度起，以固定半径和高度绕属主旋转 30 tick，然后进入迷雾。
     */
    private void orbit(ServerPlayer owner) {
        // Recomputed each tick from the saved start values rather than stored, which is why
        // loading resets orbit and mist when the start angle is missing.
        double endAngle = DeathCrystalFlightPlan.approachEndAngle(approachStartAngle, approachTicks);
        setRelativePosition(owner, ORBIT_RADIUS,
                DeathCrystalFlightPlan.orbitAngle(endAngle, phaseTicks),
                1.1);
        // Mist begins at phaseTicks 30, the same value mist() passes to orbitAngle, so the mist
        // path starts where the orbit stopped.
        if (phaseTicks >= 30) enter(PHASE_MIST);
    }

    /** MIST 20t: follow the mist path around the owner, emit mist, then return the items on completion. */
    private void mist(ServerPlayer owner) {
        // Example: at phaseTicks 10 progress is 0.5; the clamp holds it at 1.0 if a loaded
        // phaseTicks is already past 20.
        double progress = Mth.clamp(phaseTicks / 20.0, 0.0, 1.0);
        setMistData((float) progress);
        double orbitEnd = DeathCrystalFlightPlan.orbitAngle(
                DeathCrystalFlightPlan.approachEndAngle(approachStartAngle, approachTicks),
                30);
        setRelativePosition(owner,
                DeathCrystalFlightPlan.mistRadius(phaseTicks),
                DeathCrystalFlightPlan.mistAngle(orbitEnd, phaseTicks),
                DeathCrystalFlightPlan.mistHeight(owner.getBbHeight(), phaseTicks));

        emitMist((ServerLevel) level(), progress);

        // finish runs on the tick progress reaches 1.0, after that tick's mist emission.
        if (phaseTicks >= 20) finish(owner);
    }

    /**
     * phaseTicks is reset to 0, and tickServer's increment makes the new phase's first handler
     * call see 1 on the next tick.
     */
    private void enter(int next) {
        phase = next;
        phaseTicks = 0;
        if (next == PHASE_APPROACH) {
            // Clearing the anchor makes approach() capture a fresh start point from the crystal's
            // current position.
            approachAnchored = false;
        }
        setPhaseData();
        if (next == PHASE_MIST) {
            // 进入迷雾阶段时播放钟声
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.9F);
        }
    }

    /** 以属主脚下位置为心，按半径、角度和高度定位。 */
    private void setRelativePosition(ServerPlayer owner, double radius, double angle, double height) {
        // Angle is in radians from +x toward +z; for example, radius 1.1 and angle 0 puts the
        // crystal 1.1 blocks along +x from the owner's feet, raised by height.
        setPos(owner.getX() + Math.cos(angle) * radius, owner.getY() + height, owner.getZ() + Math.sin(angle) * radius);
    }

    /** 中断飞行：回到待机并清空迷雾进度。 */
    private void stopFlying() {
        // Returns early when already idle, so calls made every tick while the owner is unavailable
        // do not rewrite the synced data.
        if (phase == PHASE_IDLE) return;
        phase = PHASE_IDLE;
        phaseTicks = 0;
        approachAnchored = false;
        setPhaseData();
        setMistData(0F);
    }

    /** 把当前阶段写进数据槽。 */
    private void setPhaseData() {
        entityData.set(DATA_PHASE, phase);
    }

    private void setMistData(float value) {
        entityData.set(DATA_MIST, Mth.clamp(value, 0F, 1F));
    }

    // ─────────────────────────── Flight terminal ───────────────────────────

    /** 属主的胸口位置（身高一半处）。 */
    private static Vec3 chest(ServerPlayer owner) {
        return new Vec3(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
    }

    /** 迷雾阶段：按进度概率生成迷雾、细丝和烟花粒子。 */
    private void emitMist(ServerLevel level, double progress) {
        RandomSource r = level.random;
        // Example: at progress 0.5 the spread is 0.775 blocks, the mist chance 0.625 and the other
        // two chances 0.475 each; at progress 1.0 they reach 1.0, 0.8 and 0.65.
        double spread = 0.55 + 0.45 * progress;
        if (r.nextFloat() < 0.45f + 0.35f * (float) progress) {
            // A count of 1 with zero offsets and speed places a single particle exactly at the
            // jittered point.
            level.sendParticles(KeepsakeMistParticles.KEEPSAKE_MIST.get(),
                            getX() + jitter(r, spread), getY() + jitter(r, spread * 0.7), getZ() + jitter(r, spread),
                            1, 0, 0, 0, 0);
        }
        if (r.nextFloat() < 0.3f + 0.35f * (float) progress) {
            level.sendParticles(KeepsakeMistParticles.KEEPSAKE_MIST_WISP.get(),
                            getX() + jitter(r, spread * 0.7), getY() + jitter(r, spread * 0.6), getZ() + jitter(r, spread * 0.7),
                            1, 0, 0, 0, 0);
        }
        if (r.nextFloat() < 0.3f + 0.35f * (float) progress) {
            level.sendParticles(ParticleTypes.FIREWORK,
                            getX() + jitter(r, spread), getY() + jitter(r, spread * 0.7), getZ() + jitter(r, spread),
                            1, 0, 0, 0, 0);
        }
    }

    /** 到达时的爆散：按黄金角螺旋撒开迷雾，加一圈细丝和一团烟花粒子。 */
    private void burstMist(ServerLevel level) {
        Vec3 c = position();
        RandomSource r = level.random;
        // A random base angle rotates the whole spiral differently on each burst.
        double base = r.nextDouble() * Math.PI * 2;
        final int n = 10;
        for (int i = 0; i < n; i++) {
            double ang = base + i * 2.399963229728653;
            // Square-root radii spread the ten points evenly over the disc: i = 0 sits at
            // 1.35·√0.05 ≈ 0.30 blocks and i = 9 at 1.35·√0.95 ≈ 1.32.
            double rr = 1.35 * Math.sqrt((i + 0.5) / n);
            level.sendParticles(KeepsakeMistParticles.KEEPSAKE_MIST.get(),
                            c.x + Math.cos(ang) * rr, c.y + (r.nextDouble() - 0.5) * 0.5, c.z + Math.sin(ang) * rr,
                            1, 0, 0, 0, 0);
        }
        for (int i = 0; i < 4; i++) {
            double ang = base + i * 1.7;
            level.sendParticles(KeepsakeMistParticles.KEEPSAKE_MIST_WISP.get(),
                            c.x + Math.cos(ang) * 0.7, c.y + 0.15 + r.nextDouble() * 0.5, c.z + Math.sin(ang) * 0.7,
                            1, 0, 0, 0, 0);
        }
        // With a count of 24, the offsets and speed 0.08 let the particle system scatter the
        // fireworks around the centre.
        level.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 0.2, c.z, 24, 0.5, 0.6, 0.5, 0.08);
    }

    private static double jitter(RandomSource r, double amt) {
        // Uniform offset in [-amt, amt).
        return (r.nextDouble() - 0.5) * 2.0 * amt;
    }

    /** 抵达：爆散迷雾、播放音效、归还物品后移除自身。 */
    private void finish(ServerPlayer owner) {
        ServerLevel level = (ServerLevel) level();
        // Effects play at the crystal's final position, before deposit and discard.
        burstMist(level);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.1F, 1.5F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
        deposit(owner);
        discard();
    }

    /**
     * 过期：配置为 DROP 时把物品掉落在原地，未能生成掉落物的留到下一 tick 重试；否则直接移除。
     */
    private void expire() {
        if (DeathCrystalConfig.expireBehavior() == DeathCrystalConfig.Expire.DROP) {
            ServerLevel level = (ServerLevel) level();
            Iterator<ItemStack> it = items.iterator();
            while (it.hasNext()) {
                ItemStack s = it.next();
                // 掉落的物品一律剥离 DEATH_SLOT_ORIGIN，不再带死亡槽位来源标签。
                ItemStack forDrop = s.copy();
                forDrop.remove(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
                ItemEntity pop = new ItemEntity(level, getX(), getY(), getZ(), forDrop);
                // Only stacks whose entity was actually added leave the list.
                if (level.addFreshEntity(pop)) {
                    it.remove();
                }
            }
            if (!items.isEmpty()) {
                // The next tickServer decrement then reaches 0 and calls expire again, which
                // retries only the leftover stacks.
                remaining = 1;  // 下一 tick 再试
                return;
            }
        }
        discard();
    }

    /**
     * 归还物品：优先放回死亡时的槽位，否则放回背包；有物品归还且为旅程死亡时记录旅程节点。
     */
    private void deposit(ServerPlayer owner) {
        boolean returned = false;
        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            String slotId = stack.get(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
            // With no recorded slot id, place is not called and the stack goes to the inventory
            // path.
            boolean restored = slotId != null && DeathSlotRestore.place(owner, slotId, stack);
            if (restored) {
                returned = true;
                continue;
            }
            // No slot restore: strip the origin marker and put the stack back into the inventory.
            stack.remove(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
            // The copy is taken after the marker is stripped, so it matches the stacks as they
            // will sit in the inventory; example: 5 matching items before and 21 after counts as
            // returned, while no change counts as nothing placed.
            ItemStack measured = stack.copy();
            long before = inventoryCount(owner, measured);
            owner.getInventory().placeItemBackInInventory(stack);
            // placeItemBackInInventory mutates the caller stack in place; count only the proven delta.
            if (inventoryCount(owner, measured) > before) returned = true;
        }
        // The inventory is marked changed and the open menu synced once, after all stacks.
        owner.getInventory().setChanged();
        owner.containerMenu.broadcastChanges();
        // At least one stack must have landed, whether in a slot or in the inventory.
        if (returned && journeyDeath && owner.getUUID().equals(ownerId)) {
            JourneyService.record(owner, JourneyNode.F06);
        }
        // The message reports the number of stacks in the list, whether or not each was placed.
        if (!items.isEmpty()) {
            owner.displayClientMessage(Component.translatable(
                    "message.eden_power.death_crystal.returned", items.size()), true);
        }
    }

    /**
     * Adds up counts across every inventory slot whose item and components match, in a long.
     */
    private static long inventoryCount(ServerPlayer player, ItemStack measured) {
        long count = 0L;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(measured, candidate))
                count += candidate.getCount();
        }
        return count;
    }

    // ──────────────────────── 持久化 ──────────────────────

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The owner key is left out when there is no owner, and the reader restores null from its
        // absence.
        tag.putBoolean("journey_death", journeyDeath);
        if (ownerId != null) tag.putUUID(K_OWNER, ownerId);
        tag.putString(K_OWNER_NAME, ownerName);
        tag.putInt(K_REMAINING, remaining);
        tag.putInt(K_PHASE, phase);
        tag.putInt(K_PHASE_TICKS, phaseTicks);
        tag.putInt(K_APPROACH_TICKS, approachTicks);
        tag.putDouble(K_APPROACH_ANGLE, approachStartAngle);
        tag.putDouble(K_APPROACH_RADIUS, approachStartRadius);
        tag.putDouble(K_APPROACH_HEIGHT, approachStartHeight);
        // Saves the synced mist value, since no field holds it.
        tag.putFloat(K_MIST, mistProgress());
        tag.put(K_ITEMS, saveItems(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ownerId = tag.hasUUID(K_OWNER) ? tag.getUUID(K_OWNER) : null;
        ownerName = tag.getString(K_OWNER_NAME);
        // 缺省时使用配置的寿命
        remaining = tag.contains(K_REMAINING) ? tag.getInt(K_REMAINING) : DeathCrystalConfig.lifetimeTicks();
        // A missing phase or tick key reads as 0, which is idle with no elapsed ticks.
        phase = tag.getInt(K_PHASE);
        phaseTicks = tag.getInt(K_PHASE_TICKS);
        approachTicks = tag.contains(K_APPROACH_TICKS) ? tag.getInt(K_APPROACH_TICKS)
                : 8;
        approachStartAngle = tag.getDouble(K_APPROACH_ANGLE);
        approachStartRadius = tag.contains(K_APPROACH_RADIUS) ? tag.getDouble(K_APPROACH_RADIUS)
                : ORBIT_RADIUS;
        approachStartHeight = tag.contains(K_APPROACH_HEIGHT) ? tag.getDouble(K_APPROACH_HEIGHT)
                : 1.1;
        // Every phase after charge has already captured its approach start, so the loaded position
        // must not replace it.
        approachAnchored = phase == PHASE_APPROACH || phase == PHASE_ORBIT || phase == PHASE_MIST;
        // Orbit and mist take their angles from the approach start angle, so without it the flight
        // restarts from idle.
        if ((phase == PHASE_ORBIT || phase == PHASE_MIST) && !tag.contains(K_APPROACH_ANGLE)) {
            phase = PHASE_IDLE;
            phaseTicks = 0;
            approachAnchored = false;
        }
        items = loadItems(tag, registryAccess());
        // Saves without the flag count as journey deaths when they have an owner and items.
        journeyDeath = ownerId != null && !items.isEmpty()
                && (!tag.contains("journey_death") || tag.getBoolean("journey_death"));
        // Pushes the loaded phase and mist into synced data so they agree with the fields.
        entityData.set(DATA_PHASE, phase);
        entityData.set(DATA_MIST, tag.getFloat(K_MIST));
    }

    /**
     * Saves the non-empty stacks with the optional-item codec.
     */
    private ListTag saveItems(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : items) {
            if (s.isEmpty()) continue;
            // Empty stacks are skipped, so the list holds only real items.
            list.add(s.saveOptional(registries));
        }
        return list;
    }

    private static List<ItemStack> loadItems(CompoundTag tag, HolderLookup.Provider registries) {
        // getList returns an empty list when the key is missing or holds another element type, and
        // parsed stacks that come back empty are dropped.
        ListTag list = tag.getList(K_ITEMS, Tag.TAG_COMPOUND);
        List<ItemStack> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
