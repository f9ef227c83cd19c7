/*
 * Passes server-side game events to the ability behaviors bound in the skill catalog, and drives
 * each player's mana and spell state. Each subscribed handler first narrows the event to a
 * ServerPlayer: the credited attacker or killer, the victim, the block breaker or the item user.
 * dispatch then reads that player's skill state once and walks the sorted bindings, handing each
 * behavior the event and the player's active level. Damage and death events reach the attacker's
 * behaviors before the victim's, on the same event object. The skill-change methods at the end are
 * not subscribed; they filter a committed change by skill id and forward it to one effect's static
 * handlers.
 */
package com.dalbenia.edenpower.impl.server.events;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillStateAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.server.effects.RightClickHarvest;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.GreenThumbEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulShieldEffect;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.skills.SkillBinding;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.ApiStatus;

/**
 * 把游戏事件按优先级分发给已装载能力的服务端行为，并驱动每名玩家的法力回复与法术计时。
 * 行为只在玩家该能力的生效等级（停用时为 0）大于 0 时收到事件。
 */
@ApiStatus.Internal
public final class SkillEffectsEvents {
    /**
     * Holds only static handlers and is never instantiated.
     */
    private SkillEffectsEvents() {}

    @FunctionalInterface
    private interface Hook {
        /**
         * level is the player's active level for skill; it is 0 only when dispatch runs with
         * always set.
         */
        void run(SkillBehavior behavior, ServerPlayer player, int level, Skill skill);
    }

    /**
     * Walks the catalog's bindings, highest priority first. With {@code always} a binding is called
     * even at level 0, which only the logout clean-up uses.
     */
    private static void dispatch(ServerPlayer player, boolean always, Hook hook) {
        // The state view is read once and reused for every binding's level lookup in this walk.
        SkillStateAccess.View state = SkillStateService.get().view(player);
        for (SkillBinding binding : SkillCatalog.get().getSortedBehaviorSkills()) {
            int level = SkillStateService.get().getActiveSkillLevel(state, binding.definition().getID());
            // Without always, a binding whose level is 0 or below is skipped, so a behavior never
            // sees a non-positive level.
            if (always || level > 0) hook.run(binding.behavior(), player, level, binding.definition());
        }
    }

    private static void dispatch(ServerPlayer player, Hook hook) {
        dispatch(player, false, hook);
    }

    /** The entity credited with the damage, when it is a server player other than the victim. */
    private static ServerPlayer attacker(DamageSource source, Entity victim) {
        // Returns null when the credited entity is a mob or missing, and when a player damaged
        // themselves, so self-inflicted damage reaches only the victim's hooks.
        return source.getEntity() instanceof ServerPlayer player && player != victim ? player : null;
    }

    /**
     * Mana regenerates and spell cooldowns, channels and the phasing charge advance once per player
     * tick, before the ability behaviors tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Player ticks also fire for client players; only server players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ManaManager.get().tick(player);
        ActiveSkillManager.get().tick(player);
        dispatch(player, (behavior, p, level, skill) -> behavior.onPlayerTick(p, level, skill));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // 右键收获的补种在方块破坏事件之外执行。
        GreenThumbEffect.applyPendingReplants(event.getServer());
    }

    /**
     * On login the spell mana bonus, a transient modifier, is applied again before the first tick
     * can cut the saved pool to the base maximum; then the client learns its mana, spell unlocks,
     * proficiency, cooldowns and wheel.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ManaManager.get().syncToPlayer(player);
            ActiveSkillManager.get().syncToPlayer(player);
        }
    }

    /**
     * Not subscribed: RuntimeEvents calls it after the generic effects are rebuilt, so the new
     * player's maximum mana and spell state are sent from the rebuilt attributes.
     */
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ManaManager.get().syncToPlayer(player);
            ActiveSkillManager.get().syncToPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Attacker hooks run before victim hooks, so the victim sees amounts already changed: a
        // crit raising 10 damage to 15 in onPlayerAttack leaves 15 for the victim's
        // onIncomingDamage.
        ServerPlayer attacker = attacker(event.getSource(), event.getEntity());
        if (attacker != null) {
            dispatch(attacker, (behavior, p, level, skill) -> behavior.onPlayerAttack(event, p, level, skill));
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            dispatch(victim, (behavior, p, level, skill) -> behavior.onIncomingDamage(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        // The same attacker-then-victim order holds for the pre-damage stage.
        ServerPlayer attacker = attacker(event.getSource(), event.getEntity());
        if (attacker != null) {
            dispatch(attacker, (behavior, p, level, skill) -> behavior.onPlayerDealtDamage(event, p, level, skill));
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            dispatch(victim, (behavior, p, level, skill) -> behavior.onLivingDamagePre(event, p, level, skill));
        }
    }

    /** Damage that actually landed may break the victim's chant. */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        // Damage fully absorbed or reduced to 0 does not interrupt the chant.
        if (event.getEntity() instanceof ServerPlayer victim && event.getNewDamage() > 0) {
            ActiveSkillManager.get().interruptOnDamage(victim);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A player who kills themselves gets only onPlayerDeath, not onPlayerKill.
        ServerPlayer killer = attacker(event.getSource(), event.getEntity());
        if (killer != null) {
            dispatch(killer, (behavior, p, level, skill) -> behavior.onPlayerKill(event, p, level, skill));
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            dispatch(victim, (behavior, p, level, skill) -> behavior.onPlayerDeath(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A broken furnace loses its binding whoever breaks it.
        SmeltingSpeedEffect.onFurnaceBroken(event);
        // Behaviors run only for a server-player breaker; the furnace clean-up above runs for any
        // break.
        if (event.getPlayer() instanceof ServerPlayer player) {
            dispatch(player, (behavior, p, level, skill) -> behavior.onPlayerBreakBlock(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Behaviors run first, then right-click harvest, then the furnace toggle. toggleFurnace
        // gives up on a click that is already canceled, so a behavior or the harvest that consumed
        // the click prevents binding.
        dispatch(player, (behavior, p, level, skill) -> behavior.onRightClickBlock(event, p, level, skill));
        RightClickHarvest.perform(event);
        toggleFurnace(event, player);
    }

    /**
     * 潜行时用主手右键熔炉：绑定或解绑该熔炉。未潜行的右键仍照常打开熔炉，而右键收获同样把潜行留给原版操作。
     */
    private static void toggleFurnace(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        // The check on the main hand keeps the off-hand event from toggling the same furnace.
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) return;
        // AbstractFurnaceBlockEntity covers the furnace, the smoker and the blast furnace alike.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(level.getBlockEntity(event.getPos()) instanceof AbstractFurnaceBlockEntity)) return;
        Skill skill = SkillCatalog.get().getSkill(SmeltingSpeedEffect.SKILL_ID);
        int lvl = SkillStateService.get().getActiveSkillLevel(player, SmeltingSpeedEffect.SKILL_ID);
        // Without the skill in the catalog or an active level, the sneak click is left for
        // vanilla.
        if (skill == null || lvl <= 0) return;
        SmeltingSpeedEffect.toggleBinding(player, level, event.getPos(), skill, lvl);
        // Canceling stops the vanilla block use, and the SUCCESS result reports the click as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onFinishUsingItem(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dispatch(player, (behavior, p, level, skill) -> behavior.onPlayerFinishUsingItem(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        if (event.getCausedByPlayer() instanceof ServerPlayer player) {
            // getCausedByPlayer can be null or a client player; either way no behavior runs.
            dispatch(player, (behavior, p, level, skill) -> behavior.OnBabySpawn(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Behaviors such as ResilienceEffect read the event's result and instance here.
            dispatch(player, (behavior, p, level, skill) -> behavior.onEffectApplicable(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onLivingVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dispatch(player, (behavior, p, level, skill) -> behavior.onLivingVisibility(event, p, level, skill));
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dispatch(player, (behavior, p, level, skill) -> behavior.onItemCrafted(event, p, level, skill));
        }
    }

    /** Logout reaches every behavior, also at level 0, so per-player state is always released. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dispatch(player, true, (behavior, p, level, skill) -> behavior.onPlayerLogout(event, p, level, skill));
        }
    }

    // --- SkillComposition 转交的已提交技能变更 ---

    /** 熔炉等级：上限降低时释放超出的熔炉绑定。 */
    public static void onSkillLevelChange(SkillChange change) {
        // Receives committed level changes for any skill; only the smelting skill's are forwarded,
        // along with the new level.
        if (SmeltingSpeedEffect.SKILL_ID.equals(change.skillId())) {
            SmeltingSpeedEffect.onLevelChanged(change.player(), change.newLevel());
        }
    }

    public static void onSoulShieldLevelChange(SkillChange change) {
        // Only the player is forwarded, not the new level.
        if (SoulShieldEffect.SKILL_ID.equals(change.skillId())) {
            SoulShieldEffect.onLevelChanged(change.player());
        }
    }

    /** 熔炉开关：停用时释放全部绑定。 */
    public static void onSkillToggle(SkillChange change) {
        // Only disabling is forwarded; re-enabling needs nothing here.
        if (SmeltingSpeedEffect.SKILL_ID.equals(change.skillId()) && !change.enabled()) {
            SmeltingSpeedEffect.onSkillDisabled(change.player());
        }
    }

    public static void onKeepsakeSkillToggle(SkillChange change) {
        if (KeepsakeEffect.SKILL_ID.equals(change.skillId())) {
            // Keepsake gets both directions, with the enabled flag.
            KeepsakeEffect.onSkillToggled(change.player(), change.enabled());
        }
    }

    public static void onSoulShieldToggle(SkillChange change) {
        if (SoulShieldEffect.SKILL_ID.equals(change.skillId())) {
            // Soul shield gets both directions but no enabled flag.
            SoulShieldEffect.onSkillToggled(change.player());
        }
    }
}
