/*
 * Runs the scythe's dash-and-slash. start builds a path, stores a Cast for the player in the
 * runtime map, and sends the visual to the dimension. Each post player tick derives the age, moves
 * the tracked position along a smoothstep path in 0.125-block substeps that must stay safe,
 * applies dash hits during the damaging window, and fires the slash once. cancel removes the cast
 * and sends a finished visual; it is reached from timeout, logout, dimension change, clone and
 * server stop. Login and dimension change resend visuals still playing in that dimension.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.impl.util.VisualAudience;
import com.dalbenia.edenpower.network.SPhantomScythePayload;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class PhantomScytheManager {
    /**
     * Keyed by entity identity, so the old and new player objects from a clone are separate keys.
     */
    private static final RuntimeScope.Key<Map<ServerPlayer, Cast>> ACTIVE =
            new RuntimeScope.Key<>(IdentityHashMap::new, Map::clear);

    private static Map<ServerPlayer, Cast> active(ServerPlayer player) {
        return SpellRuntime.get(player, ACTIVE);
    }

    /**
     * started is the game time at start, and every later age is measured from it. origin is where
     * the player stood, while position begins at the path start.
     */
    private static final class Cast {
        final SPhantomScythePayload visual;
        // 视觉包的接收者清单
        final VisualAudience audience = new VisualAudience();
        final SpellDamage.Source damage;
        final float amount;
        final float slashRadius;
        final long started;
        final Vec3 origin;
        final PhantomScytheHits hits = new PhantomScytheHits();
        boolean dashStarted;
        Vec3 position;

        Cast(SPhantomScythePayload visual, ServerPlayer player, float amount, float slashRadius) {
            this.visual = visual;
            this.damage = SpellDamage.source(player, "phantom_scythe");
            this.slashRadius = slashRadius;
            this.amount = amount;
            this.started = player.level().getGameTime();
            this.position = visual.start();
            this.origin = player.position();
        }
    }

    public static boolean start(ServerPlayer player, PhantomScytheActiveSkill skill, int level) {
        // Only one run per player at a time.
        if (active(player).containsKey(player)) {
            return false;
        }

        PhantomScytheTargeting.Path path = PhantomScytheTargeting.path(player,skill.targetRange(level));
        // With no usable path, nothing is stored or sent.
        if (path == null) {
            return false;
        }

        SPhantomScythePayload visual = new SPhantomScythePayload(UUID.randomUUID(), player.getUUID()
                ,player.getGameProfile().getName(), player.level().dimension().location(), path.start(), path.end(), path.yaw(), path.scale(), 0, false);

        // Damage is fixed at start from base damage and spell power, so later attribute changes
        // don't affect this cast.
        float damage = ActiveSkillScaling.spellDamage(skill.baseSpellDamage(level),
                AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
        Cast state = new Cast(visual, player, damage, skill.slashRadius(level));
        active(player).put(player, state);

        // 视觉包发送给施法者所在维度的玩家。
        state.audience.sendDimension(player.serverLevel(), visual);
        return true;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Cast state = active(player).get(player);
        if (state == null) {
            return;
        }

        // Ticks since start, which is 0 if the tick lands in the same game tick as start.
        int age = (int) (player.level().getGameTime() - state.started);
        // Also ends the cast at age 36, when DURATION is reached.
        if (!player.isAlive() || player.isRemoved()
                || player.isSpectator() || !player.level().dimension().location().equals(state.visual.dimension())
                || age >= PhantomScytheRules.DURATION) {
            cancel(player);
            return;
        }

        // From age 6 on, progress is 1, so destination equals the path end.
        Vec3 destination = state.visual.start()
                .lerp(state.visual.end(), PhantomScytheRules.progress(age));
        boolean dashing = PhantomScytheRules.damaging(age);
        // On the first damaging tick the sweep starts from the player's starting spot, so the
        // ground covered at ages 0 and 1 is still checked for dash hits.
        Vec3 previous = dashing && !state.dashStarted ? state.origin : state.position;

        // 按 0.125 格的小段逐段复验移动路线，遇到不安全的位置即取消施法。
        int substeps = Math.max(1, (int) Math.ceil(previous.distanceTo(destination) / 0.125D));
        for (int i = 1; i <= substeps; i++) {
            Vec3 point = previous.lerp(destination, i / (double) substeps);
            // A single unsafe substep cancels the whole cast, including any hits not yet made.
            if (!PhantomScytheTargeting.safe(player, point, state.visual.scale())) {
                cancel(player);
                return;
            }
            if (dashing) {
                hitDash(player, state, point, age);
            }
            state.position = point;
        }
        if (dashing) {
            state.dashStarted = true;
        }
        // beginSlash is true only once, at age 12 or later, when destination is already the path
        // end.
        if (state.hits.beginSlash(age)) {
            hitSlash(player, state);
            player.serverLevel().playSound(null, destination.x, destination.y, destination.z,
                    SoundRegistry.PHANTOM_SCYTHE_SWING.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        }
    }

    private static void hitDash(ServerPlayer player, Cast state, Vec3 feet, int age) {
        float scale = state.visual.scale();
        // At scale 1 the box is 2.5 wide, 2.5 deep and 2 tall, standing on the feet point.
        double r = PhantomScytheRules.RADIUS * scale;
        AABB area = new AABB(feet.x - r, feet.y, feet.z - r,
                feet.x + r, feet.y + 2.0F * scale, feet.z + r);
        // The slash center is computed lazily, only once a target not yet hit is found.
        Vec3 from = null;
        // 目标任一碰撞箱与区域相交且从斩击中心可见即算命中；每个目标只受一次 dash 伤害。
        for (LivingEntity target : SpellTargets.query(player.serverLevel(), area,
                t -> ImportedDamage.canHit(player, t))) {
            if (state.hits.hasDashHit(target.getUUID())) {
                continue;
            }
            if (from == null) {
                from = PhantomScytheTargeting.slashCenter(feet, scale);
            }
            Vec3 origin = from;
            if (SpellTargets.anyBox(target, box ->
                    box.intersects(area) && PhantomScytheTargeting.visible(player, origin, box))
                    && state.hits.claimDash(target.getUUID(), age)) {
                SpellDamage.hurt(target, state.damage, state.amount);
            }
        }
    }

    /**
     * Centered on the path end. Damage is 1.5 times the dash amount, so 10 becomes 15. No
     * per-target record is needed because beginSlash lets this run once.
     */
    private static void hitSlash(ServerPlayer player, Cast state) {
        Vec3 feet = state.visual.end();
        float scale = state.visual.scale();
        for (LivingEntity target : SpellTargets.query(player.serverLevel(),
                PhantomScytheTargeting.slashArea(feet, scale, state.slashRadius),
                t -> PhantomScytheTargeting.canSlash(player, state.origin, feet, scale, state.slashRadius, t))) {
            SpellDamage.hurt(target, state.damage, PhantomScytheRules.slashDamage(state.amount));
        }
    }

    /**
     * Calling this with no active cast does nothing.
     */
    public static void cancel(ServerPlayer player) {
        Cast state = active(player).remove(player);
        if (state != null) {
            // 以持续时间终点的结束状态通知所有接收者。
            state.audience.finish(player.serverLevel().getServer(), state.visual.at(PhantomScytheRules.DURATION, true));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Cancelling first removes this player's own cast, so sync resends only other players'
            // casts.
            cancel(player);
            // 为进入新维度的玩家补发该维度仍在播放的斩刃视觉。
            sync(player);
        }
    }

    /// 玩家登录后补发当前维度仍在播放的斩刃视觉。
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    /// 克隆时取消新旧实体上的施法。
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) cancel(original);
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    /**
     * Scans every cast in the player's runtime map and sends each one in the player's dimension
     * that is aged 0 to 25, as an unfinished snapshot at its current age.
     */
    private static void sync(ServerPlayer player) {
        for (Cast state : active(player).values()) {
            if (!state.visual.dimension().equals(player.level().dimension().location())) continue;
            int age = (int) (player.level().getGameTime() - state.started);
            if (age < 0 || age >= PhantomScytheRules.VISUAL_END) continue;
            state.audience.send(player, state.visual.at(age, false));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // peek avoids creating a map during shutdown, and the key copy lets cancel remove entries
        // while looping.
        Map<ServerPlayer, Cast> active = SpellRuntime.peek(event.getServer(), ACTIVE);
        if (active == null) return;
        for (ServerPlayer player : List.copyOf(active.keySet())) cancel(player);
        active.clear();
    }

    private PhantomScytheManager() {
    }
}
