/*
 * Charged active skill that places water where the player is aiming, as if a water bucket were
 * used there. On channel start, aim raycasts and checks permissions, then stores a Target in a
 * per-player UUID map held in the runtime scope. Each channel tick checks that target and
 * interrupts when it is gone, the player becomes unavailable, or the player moves out of range.
 * Release removes the target and checks again that the block is unchanged, visible and enabled. It
 * then briefly puts a real water bucket in the main hand, fires the right-click hook, tries the
 * block's own item use and otherwise empties the bucket. It restores the hand afterwards. Balance
 * values come from the skill catalog, with DEFAULTS used as the fallback.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.particle.WaterEffects;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** 聚水成形：瞄准方块放置水，释放时重新校验目标方块。 */
public final class WaterConjurationActiveSkill implements ActiveSkill {
    public static final String ID = "water_conjuration";
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;
    /**
     * The block state recorded at aim time lets release detect a changed block. The range is
     * frozen so later config changes do not move the limit mid-channel.
     */
    private record Target(BlockHitResult hit, BlockState state, Vec3 center, double range) {}
    /**
     * The per-player target map is created with HashMap::new and emptied with Map::clear by
     * RuntimeScope.
     */
    private static final RuntimeScope.Key<Map<UUID, Target>> TARGETS =
            new RuntimeScope.Key<>(HashMap::new, Map::clear);

    public static SkillPrefab preset() {
        return new SkillPrefab(true, ID, 1, List.of(0), Enums.SkillType.IMMUTABLE, "",
                "eden_power:textures/gui/skills/water_conjuration.png",
                "skill.eden_power.water_conjuration.displayName",
                "skill.eden_power.water_conjuration.description", null, DEFAULTS, null,
                new SkillConfiguration(null, null, null, false, false, false));
    }

    /**
     * Each entry has a single level. These entries act both as fallbacks and as the required value
     * key set.
     */
    private static final Map<String, ValueSet> DEFAULTS = Map.of(
            "cooldown_seconds", new ValueSet(List.of(5F), "skill.eden_power.unit.seconds"),
            "mana_cost", new ValueSet(List.of(30F), "skill.eden_power.unit.mana"),
            "range", new ValueSet(List.of(12F), "skill.eden_power.unit.blocks"),
            "cast_seconds", new ValueSet(List.of(0.5F), "skill.eden_power.unit.seconds"));

    /**
     * Always reads level 1. A missing configured set falls back to DEFAULTS. A non-finite result
     * uses the default, and a negative result becomes 0, so a configured range of -3 becomes 0
     * while NaN becomes 12.
     */
    private float value(String key) {
        SkillView skill = SkillCatalog.get().getISkill(ID);
        ValueSet configured = skill == null ? null : skill.getValueSet(key);
        float result = (configured == null ? DEFAULTS.get(key) : configured).getValue(1);
        return Float.isFinite(result) ? Math.max(0F, result) : DEFAULTS.get(key).getValue(1);
    }

    @Override public String id() {
        return ID;
    }

    @Override public int maximumLevel() {
        return 1;
    }

    @Override public Set<String> requiredValueKeys() {
        return DEFAULTS.keySet();
    }

    @Override public ActiveSkillCastType castType() {
        return ActiveSkillCastType.CHARGED;
    }

    @Override public boolean paysManaOnRelease() {
        return true;
    }

    @Override public int castTimeTicks(int level) {
        // The time is capped at 60 seconds and at least 1 tick. The default 0.5 s gives 10 ticks,
        // and a value of 0 still gives 1 tick.
        return Math.max(1, Math.round(Math.min(60F, value("cast_seconds")) * 20F));
    }

    @Override public int cooldownTicks(int level) {
        // The time is capped at one day of seconds. The default 5 s gives 100 ticks.
        return Math.round(Math.min(86_400F, value("cooldown_seconds")) * 20F);
    }

    @Override public float manaCost(int level) {
        return value("mana_cost");
    }

    @Override public int targetRange(int level) {
        // Rounds up, so a range of 12.3 reports 13.
        return (int) Math.ceil(range());
    }

    private double range() {
        return Math.min(128D, value("range"));
    }

    /**
     * Only living, connected players who are awake and not using an item, in survival or creative
     * mode, can channel or release.
     */
    private static boolean available(ServerPlayer player) {
        return player.isAlive() && !player.hasDisconnected() && !player.isSleeping()
                && !player.isUsingItem() && (player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL
                || player.gameMode.getGameModeForPlayer() == GameType.CREATIVE);
    }

    private Target aim(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        double distance = range();
        // The outline raycast ignores fluids, so existing water does not stop the aim.
        BlockHitResult hit = world.clip(new ClipContext(eye, eye.add(player.getLookAngle()
                .scale(distance)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK
                || eye.distanceToSqr(hit.getLocation()) > distance * distance) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        // A fresh water bucket is used so permission checks see the item that will actually be
        // used.
        if (!allowed(player, pos, hit, new ItemStack(Items.WATER_BUCKET))) {
            return null;
        }
        BlockState state = world.getBlockState(pos);
        boolean receivesWater = state.getBlock() instanceof LiquidBlockContainer container
                && container.canPlaceLiquid(player, world, pos, state, Fluids.WATER);
        // The effect point is 1.06 above the bottom centre of the block when the block can take
        // water or is a cauldron. Otherwise it is the centre of the neighbouring block on the hit
        // face.
        Vec3 center = receivesWater || state.getBlock() instanceof AbstractCauldronBlock
                ? Vec3.atBottomCenterOf(pos).add(0D, 1.06D, 0D)
                : Vec3.atCenterOf(pos.relative(hit.getDirection()));
        return new Target(hit, state, center, distance);
    }

    @Override public boolean canCast(ServerPlayer player, int level) {
        if (!available(player)) {
            return fail(player, "unavailable");
        }
        return aim(player) != null || fail(player, "no_target");
    }

    @Override public void onChannelStart(ServerPlayer player, Entity entity, int level, int ticks) {
        Target target = aim(player);
        if (target == null) {
            return;
        }
        // If no target is found, nothing is stored and the later release fails as interrupted.
        SpellRuntime.get(player, TARGETS).put(player.getUUID(), target);
        WaterEffects.begin(player.serverLevel(), target.center(), ticks);
    }

    @Override public void onChannelTick(ServerPlayer player, Entity entity, int level, int elapsed,
                                        int total) {
        Map<UUID, Target> targets = SpellRuntime.peek(player, TARGETS);
        Target target = targets == null ? null : targets.get(player.getUUID());
        // Uses the range frozen in the Target, measured from the original hit point to the current
        // eye position.
        if (target == null || !available(player) || player.getEyePosition().distanceToSqr(
                target.hit().getLocation()) > target.range() * target.range()) {
            ActiveSkillManager.get().interruptOnInput(player);
        }
    }

    @Override public void onChannelCancel(ServerPlayer player, int level) {
        Map<UUID, Target> targets = SpellRuntime.peek(player, TARGETS);
        if (targets != null) {
            // The entry is removed so a cancelled channel cannot leave a stale target for the next
            // release.
            targets.remove(player.getUUID());
        }
    }

    @Override public void cast(ServerPlayer player, int level) {
        tryCast(player, null, level);
    }

    @Override public boolean tryCast(ServerPlayer player, Entity cursor, int level) {
        Map<UUID, Target> targets = SpellRuntime.peek(player, TARGETS);
        // remove consumes the target, so each channel can release at most once.
        Target target = targets == null ? null : targets.remove(player.getUUID());
        if (target == null || !available(player)) {
            return fail(player, "interrupted");
        }
        ServerLevel world = player.serverLevel();
        BlockPos pos = target.hit().getBlockPos();
        Vec3 eye = player.getEyePosition();
        if (eye.distanceToSqr(target.hit().getLocation()) > target.range() * target.range()
                || !world.hasChunkAt(pos) || !world.getBlockState(pos).equals(target.state())) {
            return fail(player, "interrupted");
        }
        // The end point is pushed 0.001 into the hit face, so the ray reaches that block. For an
        // upward face, the y value drops by 0.001.
        Vec3 end = target.hit().getLocation().add(Vec3.atLowerCornerOf(
                target.hit().getDirection().getNormal()).scale(-0.001D));
        BlockHitResult visible = world.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // Anything that now blocks the line of sight ends the cast.
        if (visible.getType() != HitResult.Type.BLOCK || !visible.getBlockPos().equals(pos)) {
            return fail(player, "interrupted");
        }
        // Unlock and enable state are checked at release time. A failure here returns false
        // without a message.
        if (!((SpellData) player.getData(SpellData.DATA)).isActiveSkillUnlocked(ID)
                || !SkillStateService.get().isSkillEnabled(player, ID)) {
            return false;
        }
        return release(player, target);
    }

    private boolean release(ServerPlayer player, Target target) {
        ServerLevel world = player.serverLevel();
        BlockHitResult hit = target.hit();
        BlockPos pos = hit.getBlockPos();
        ItemStack bucket = new ItemStack(Items.WATER_BUCKET);
        // Permissions are checked again because they may have changed during the channel.
        if (!allowed(player, pos, hit, bucket)) {
            return fail(player, "denied");
        }
        boolean success;
        boolean evaporated = false;
        ItemStack original = player.getItemInHand(HAND);
        boolean creativeItems = player.getAbilities().instabuild;
        try {
            player.setItemInHand(HAND, bucket);
            // A cancelled event, or a denial of either item use or block use, rejects the cast.
            // The finally block still restores the hand.
            PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(
                    player, HAND, pos, hit);
            if (event.isCanceled() || event.getUseItem() == TriState.FALSE
                    || event.getUseBlock() == TriState.FALSE) {
                return fail(player, "denied");
            }
            // 临时关闭创造模式的免消耗，让方块逻辑照常消耗这只临时水桶。
            player.getAbilities().instabuild = false;
            BlockState state = world.getBlockState(pos);
            // Lets the block handle the bucket first, as it would a normal right click.
            ItemInteractionResult result = state.useItemOn(bucket, world, player, HAND, hit);
            player.getAbilities().instabuild = creativeItems;
            if (result == ItemInteractionResult.FAIL) {
                return fail(player, "failed");
            }
            if (result.consumesAction()) {
                // 手中仍是未消耗的水桶说明方块并未收下水。
                if (player.getItemInHand(HAND).is(Items.WATER_BUCKET) && !bucket.isEmpty()) {
                    return fail(player, "failed");
                }
                success = true;
            } else {
                // Matches bucket placement: water goes into the block when it accepts water,
                // otherwise into the neighbour on the hit face. That destination needs its own
                // permission check.
                boolean receivesWater = state.getBlock() instanceof LiquidBlockContainer container
                        && container.canPlaceLiquid(player, world, pos, state, Fluids.WATER);
                BlockPos destination = receivesWater ? pos : pos.relative(hit.getDirection());
                if (!allowed(player, destination, hit, bucket)) {
                    return fail(player, "denied");
                }
                success = ((BucketItem) Items.WATER_BUCKET).emptyContents(
                        player, world, destination, null, bucket);
                // 炎热维度中水会蒸发，不播放水光效果。
                evaporated = success && world.dimensionType().ultraWarm();
            }
        } finally {
            // Runs on every return and exception, so the creative flag and the player's real item
            // are always restored.
            player.getAbilities().instabuild = creativeItems;
            player.setItemInHand(HAND, original);
        }
        if (!success) {
            return fail(player, "failed");
        }
        try {
            if (!evaporated) {
                // Effects only run after water was placed and did not evaporate.
                WaterEffects.finish(world, target.center());
            }
        } catch (RuntimeException failure) {
            // 水已放置，特效失败不影响施法结果。
            Edenpower.LOGGER.error(
                    "聚水成形已成功，水光同步失败", failure);
        }
        return true;
    }

    private static boolean allowed(ServerPlayer player, BlockPos pos, BlockHitResult hit,
                                   ItemStack bucket) {
        ServerLevel world = player.serverLevel();
        // The position must be inside build height, in a loaded chunk, inside the world border,
        // open to interaction by the player, and allowed for using the bucket on the hit face.
        return !world.isOutsideBuildHeight(pos) && world.hasChunkAt(pos)
                && world.getWorldBorder().isWithinBounds(pos) && world.mayInteract(player, pos)
                && player.mayUseItemAt(pos, hit.getDirection(), bucket);
    }

    private static boolean fail(ServerPlayer player, String reason) {
        // The reason becomes the last part of the translation key and is shown on the action bar.
        // Returning false lets callers return the result directly.
        player.displayClientMessage(Component.translatable(
                "skill.eden_power.water_conjuration." + reason), true);
        return false;
    }
}
