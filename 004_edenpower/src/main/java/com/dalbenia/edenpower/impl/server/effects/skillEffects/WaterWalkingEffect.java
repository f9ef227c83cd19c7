/*
 * Lets players walk on liquid surfaces. Each server tick, onPlayerTick hands the player and a tick
 * budget to WaterWalkingManager. The budget comes from walk_seconds, or lvl * 5 seconds when that
 * is missing. resolve sorts each tick's support into solid ground, suspended, a liquid surface
 * height, or none. It probes block columns for nearly full liquid blocks. applySupport then pins
 * the player to that height and cancels falling, and applyGroundBob imitates walking bob. A
 * holding set records which entities are held: one synchronized set shared on the client, and a
 * per-runtime-scope set on the server that is cleared with the scope.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.GroundProbe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 水上行走: 在液体表面上行走,
 * 持续时间由 walk_seconds 决定 (缺省为 lvl * 5 秒).
 */
public class WaterWalkingEffect extends SkillBehavior {

    public static final String SKILL_ID = "wave_stride";
    public static final String SECONDS_VALUE = "walk_seconds";

    private static final int TICKS_PER_SECOND = 20;
    private static final int FALLBACK_SECONDS_PER_LEVEL = 5;

    // 站在液面上时脚相对液面的下沉量
    private static final double FLUID_SINK = 0.12;

    // 脚相对液面的容差: 高出液面不超过 0.15、低于液面不超过 0.40 时视为站在该液面上
    private static final double SURFACE_TOLERANCE_ABOVE = 0.15;
    private static final double SURFACE_TOLERANCE_BELOW = 0.40;
    // 液体自身高度低于此值的方块不作站立面
    private static final float MIN_FULL_FLUID_HEIGHT = 0.8F;
    // 碰撞箱四角采样点向内收缩的距离
    private static final double SAMPLE_INSET = 0.02;

    // 液面高出脚底超过此深度才算接触液体
    private static final double FLUID_CONTACT_DEPTH = 0.3;

    // 碰撞箱边界取整格时的容差, 避免贴边时多算相邻格
    private static final double EPS = 0.0001;

    // 客户端共用一个集合; 服务端按运行时作用域各自保存, 随作用域清空
    private static final java.util.Set<Entity> CLIENT_HOLDING = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
    /**
     * The factory builds an identity-based set, so entities are matched by reference and not by
     * equals. The second argument empties it when the scope is cleared.
     */
    private static final RuntimeScope.Key<java.util.Set<Entity>> SERVER_HOLDING = new RuntimeScope.Key<>(
            () -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()), java.util.Set::clear);

    /**
     * With create false, peek is used and may return null when the scope has no set yet. Clearing
     * or querying a state therefore never allocates one.
     */
    private static java.util.Set<Entity> holding(Entity entity, boolean create) {
        if (!(entity.level() instanceof ServerLevel)) return CLIENT_HOLDING;
        return create ? SpellRuntime.get(entity, SERVER_HOLDING) : SpellRuntime.peek(entity, SERVER_HOLDING);
    }

    /**
     * surface is NaN unless a liquid height was found. suspend and solidGround flag the other two
     * outcomes, and NONE has neither.
     */
    public record Support(double surface, boolean suspend, boolean solidGround) {
        static final Support SOLID = new Support(Double.NaN, false, true);
        static final Support SUSPEND = new Support(Double.NaN, true, false);
        static final Support NONE = new Support(Double.NaN, false, false);
    }

    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        WaterWalkingManager.tick(player, maxTicks(skill, lvl));
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player, int lvl, SkillView skill) {
        // Logout drops the holding flag and then the manager's own state for this player.
        setHolding(player, false);
        WaterWalkingManager.clear(player);
    }

    /**
     * Example: a walk_seconds value of 7.5 gives round(150) = 150 ticks. With no value set, level
     * 2 gives 2 * 5 * 20 = 200 ticks. Levels of 0 or less always give 0.
     */
    public static int maxTicks(SkillView skill, int lvl) {
        if (lvl <= 0) return 0;
        if (skill != null) {
            ValueSet values = skill.getValueSet(SECONDS_VALUE);
            if (values != null) return Math.max(0, Math.round(values.getValue(lvl) * TICKS_PER_SECOND));
        }
        return Math.max(0, lvl * FALLBACK_SECONDS_PER_LEVEL * TICKS_PER_SECOND);
    }

    /** 行走状态可否接管/维持: 排除 潜行/乘骑/攀爬/飞行/鞘翅/上升中 */
    public static boolean canWalkOnFluid(Player player) {
        if (player.isSpectator() || player.isDeadOrDying()
                || com.dalbenia.edenpower.api.EdenPowerAPI.isWaterWalkingBlocked(player)) return false;
        if (player.isShiftKeyDown() || player.isPassenger() || player.onClimbable()) return false;
        if (player.getAbilities().flying || player.isFallFlying()) return false;
        // Only falling or level vertical motion counts, so moving upward, as in a jump, ends the
        // support.
        return player.getDeltaMovement().y <= 0.0;
    }

    /**
     * 判定当前支撑, 只读不产生副作用:
     * <p>1. 站在实体地面上: {@code SOLID};
     * <p>2. 接触液体且先前已悬停: {@code SUSPEND};
     * <p>3. 接触液体: 取本 tick 下落穿过的液面, 无则 {@code SUSPEND};
     * <p>4. 未接触液体: 取脚下容差内的液面, 无则 {@code NONE}.
     * <p>液面支撑的高度为液面下沉 {@code FLUID_SINK}.
     */
    public static Support resolve(Player player, boolean wasSuspended) {
        // Solid ground takes precedence over any liquid check.
        double solid = standingSolidTopY(player);
        if (!Double.isNaN(solid)) {
            return Support.SOLID;
        }
        if (isTouchingFluid(player)) {
            // While still in contact with liquid, a suspended player stays suspended and is not
            // snapped to a surface again.
            if (wasSuspended) {
                return Support.SUSPEND;
            }
            // A player who just fell into liquid is placed on the surface they passed through this
            // tick. Without one, they are suspended.
            double landing = landingSurfaceY(player);
            return Double.isNaN(landing)
                    ? Support.SUSPEND
                    : new Support(landing - FLUID_SINK, false, false);
        }
        double surface = fluidSurfaceY(player);
        if (Double.isNaN(surface)) {
            return Support.NONE;
        }
        // Example: a surface found at 63.0 gives a support height of 62.88, slightly below the
        // liquid top.
        return new Support(surface - FLUID_SINK, false, false);
    }

    /** 设置或清除实体的 holding 状态 */
    public static void setHolding(Entity entity, boolean holding) {
        // Passing true creates the server set if needed. Passing false only looks it up.
        java.util.Set<Entity> states = holding(entity, holding);
        if (states == null) return;
        if (holding) states.add(entity);
        else states.remove(entity);
    }

    /** 当前是否处于 holding 状态 */
    public static boolean isHolding(Entity entity) {
        java.util.Set<Entity> states = holding(entity, false);
        return states != null && states.contains(entity);
    }

    /** 脚下实体地面的顶面 Y, 不在地面上时 NaN */
    public static double standingSolidTopY(Player player) {
        return GroundProbe.standingSolidTopY(player);
    }

    public static double fluidSurfaceY(Player player) {
        net.minecraft.world.phys.AABB box = player.getBoundingBox();
        Level level = player.level();
        double feetY = box.minY;
        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        // The inset keeps corner samples inside the box's own columns when an edge lies exactly on
        // a block boundary.
        double loX = box.minX + SAMPLE_INSET;
        double hiX = box.maxX - SAMPLE_INSET;
        double loZ = box.minZ + SAMPLE_INSET;
        double hiZ = box.maxZ - SAMPLE_INSET;

        // 以碰撞箱中心与四角为采样列, 取容差内最高的液面
        double best = columnSurfaceY(level, cx, cz, feetY, SURFACE_TOLERANCE_ABOVE, SURFACE_TOLERANCE_BELOW);
        best = pickHigher(best, columnSurfaceY(level, loX, loZ, feetY, SURFACE_TOLERANCE_ABOVE, SURFACE_TOLERANCE_BELOW));
        best = pickHigher(best, columnSurfaceY(level, hiX, loZ, feetY, SURFACE_TOLERANCE_ABOVE, SURFACE_TOLERANCE_BELOW));
        best = pickHigher(best, columnSurfaceY(level, loX, hiZ, feetY, SURFACE_TOLERANCE_ABOVE, SURFACE_TOLERANCE_BELOW));
        best = pickHigher(best, columnSurfaceY(level, hiX, hiZ, feetY, SURFACE_TOLERANCE_ABOVE, SURFACE_TOLERANCE_BELOW));
        return best;
    }

    /**
     * NaN means no candidate, so a real height always beats NaN, and otherwise the larger height
     * wins.
     */
    private static double pickHigher(double best, double candidate) {
        if (Double.isNaN(candidate)) return best;
        if (Double.isNaN(best) || candidate > best) return candidate;
        return best;
    }

    /** 自 ⌊feet+above⌋ 起递减扫一列,返回容差内最高的流体表面 Y;无则 NaN */
    private static double columnSurfaceY(Level level, double x, double z,
                                         double feetY, double above, double below) {
        // Example: feet at 63.05 with tolerances 0.15 and 0.40 scans from floor(63.2) = 63 down to
        // floor(61.65) = 61, so y values 63, 62 and 61.
        int top = Mth.floor(feetY + above);
        int bottom = Mth.floor(feetY - below - 1.0);
        double best = Double.NaN;
        for (int y = top; y >= bottom; y--) {
            double s = fluidSurfaceAt(level, BlockPos.containing(x, y, z));
            if (Double.isNaN(s)) continue;
            // A surface s is kept only if the feet lie between s - below and s + above. For s =
            // 63.0, that is from 62.6 to 63.15.
            if (feetY < s - below || feetY > s + above) continue;
            if (Double.isNaN(best) || s > best) best = s;
        }
        return best;
    }

    /**
     * 流体表面 Y = blockY + 液体自身高度.
     * <p>非液体方块、无流体或高度低于 {@code MIN_FULL_FLUID_HEIGHT} 时返回 NaN.
     */
    private static double fluidSurfaceAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only liquid blocks count, so fluid held inside other blocks, such as waterlogged ones,
        // is never a standing surface.
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) return Double.NaN;
        FluidState fs = state.getFluidState();
        if (fs.isEmpty()) return Double.NaN;
        float height = fs.getOwnHeight();
        // Shallow flowing liquid is rejected, so thin spreading edges give no support.
        if (height < MIN_FULL_FLUID_HEIGHT) return Double.NaN;
        return pos.getY() + height;
    }

    /** 实体 bbox 是否与任一流体段相接触 */
    public static boolean isTouchingFluid(Player player) {
        net.minecraft.world.phys.AABB box = player.getBoundingBox();
        Level level = player.level();
        // EPS keeps an edge lying exactly on a boundary from adding the next block. Example: maxX
        // 11.0 floors as 10.9999, giving 10.
        int minX = Mth.floor(box.minX + EPS);
        int maxX = Mth.floor(box.maxX - EPS);
        int minY = Mth.floor(box.minY + EPS);
        int maxY = Mth.floor(box.maxY - EPS);
        int minZ = Mth.floor(box.minZ + EPS);
        int maxZ = Mth.floor(box.maxZ - EPS);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    double s = fluidSurfaceAt(level, cursor.set(x, y, z));
                    // 表面高于脚下一截才算"接触"
                    if (!Double.isNaN(s) && s > box.minY + FLUID_CONTACT_DEPTH) return true;
                }
            }
        }
        return false;
    }

    /**
     * 本 tick 从上一帧脚高 (yo) 下落到当前脚高期间穿过的最高液面 Y;
     * 未下降或没有穿过液面时 NaN.
     */
    public static double landingSurfaceY(Player player) {
        net.minecraft.world.phys.AABB box = player.getBoundingBox();
        double prevFeet = player.yo;
        double feet = box.minY;
        // If the feet did not move down since the last tick, nothing was crossed.
        if (prevFeet <= feet + EPS) return Double.NaN;
        Level level = player.level();
        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        // The center column is scanned from the previous feet block down to one block below the
        // current feet.
        int top = Mth.floor(prevFeet);
        int bottom = Mth.floor(feet) - 1;
        double best = Double.NaN;
        for (int y = top; y >= bottom; y--) {
            double s = fluidSurfaceAt(level, BlockPos.containing(cx, y, cz));
            if (Double.isNaN(s)) continue;
            // A surface must lie between the current and previous feet heights, with 0.001 slack.
            // Example: previous 63.3, current 62.7, surface 63.0 is accepted.
            if (s > prevFeet + 0.001 || s < feet - 0.001) continue;
            if (Double.isNaN(best) || s > best) best = s;
        }
        return best;
    }

    /**
     * 把玩家站在流体表面上: 锁 Y,清掉下降速度,置为着地并重置摔落距离.
     */
    public static void applySupport(Player player, double targetY) {
        // The small threshold avoids rewriting the position for rounding-level differences.
        if (Math.abs(player.getY() - targetY) > 1.0E-3) {
            player.setPos(player.getX(), targetY, player.getZ());
        }
        Vec3 motion = player.getDeltaMovement();
        // Only downward velocity is zeroed, so horizontal and upward motion are kept.
        if (motion.y < 0.0) {
            player.setDeltaMovement(motion.x, 0.0, motion.z);
        }
        // Marking the player grounded and resetting fall distance means reaching the surface deals
        // no fall damage.
        player.setOnGround(true);
        player.resetFallDistance();
    }

    /**
     * 模拟地面行走的摆动: 不在死亡或游泳状态时, 让 bob 向水平速度 (上限 0.1) 缓动.
     */
    public static void applyGroundBob(Player player) {
        if (player.isDeadOrDying() || player.isSwimming()) return;
        float target = Math.min(0.1F, (float) player.getDeltaMovement().horizontalDistance());
        // Each call closes 40% of the gap. Example: from oBob 0 toward 0.1, bob becomes 0.04.
        player.bob = player.oBob + (target - player.oBob) * 0.4F;
    }
}
