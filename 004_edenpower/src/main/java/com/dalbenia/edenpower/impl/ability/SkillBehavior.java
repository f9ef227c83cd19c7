package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import net.minecraft.server.level.ServerPlayer;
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

/**
 * 能力的服务端行为。SkillEffectsEvents 按优先级（高者先）调用各钩子，只在玩家该能力的生效等级大于 0 时调用；
 * 每个钩子默认什么也不做。
 */
public abstract class SkillBehavior {

    /** Higher runs first among the behaviors reacting to the same event. */
    public int getPriority() {
        return 0;
    }

    /** Tells the acting player's client that this skill just took effect. */
    protected void notifyClient(ServerPlayer player, SkillView skill) {
        AbilityFeedback.trigger(player, skill.getID());
    }

    /** After each server tick of the player. */
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {}

    /** The player is the attacker of an incoming hit, before armor and other reductions. */
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player is the one being hit. */
    public void onIncomingDamage(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player's hit is about to be applied after reductions. */
    public void onPlayerDealtDamage(LivingDamageEvent.Pre event, ServerPlayer player, int lvl, SkillView skill) {}

    /** Damage to the player is about to be applied after reductions. */
    public void onLivingDamagePre(LivingDamageEvent.Pre event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player killed the dying entity. */
    public void onPlayerKill(LivingDeathEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player is dying. */
    public void onPlayerDeath(LivingDeathEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    public void onPlayerBreakBlock(BlockEvent.BreakEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, int lvl, SkillView skill) {}

    public void onPlayerFinishUsingItem(LivingEntityUseItemEvent.Finish event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player caused the breeding. */
    public void OnBabySpawn(BabyEntitySpawnEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    /** A mob effect is about to be applied to the player. */
    public void onEffectApplicable(MobEffectEvent.Applicable event, ServerPlayer player, int lvl, SkillView skill) {}

    /** Another entity is judging how far away it can see the player. */
    public void onLivingVisibility(LivingEvent.LivingVisibilityEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    /** The player crafted an item. */
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event, ServerPlayer player, int lvl, SkillView skill) {}

    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player, int lvl, SkillView skill) {}
}
