/*
 * Turns server game events into spell unlocks. Kills, damage, crafting, effects, login and ticks
 * each feed checks. Some checks unlock a spell at once through SpellUnlockService.unlock, some
 * advance a counter in SpellData, and kill and piercing trials advance per source through
 * advanceUnique. When the credited player is offline, advanceUnique queues the progress in
 * WorldTrialInbox. Credit goes to a projectile's player owner, or to a stored owner UUID on marked
 * trial projectiles.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.bootstrap.UnlockTrialDelivery;
import com.dalbenia.edenpower.impl.heal.AtomicDisintegrationSpell;
import com.dalbenia.edenpower.impl.heal.TornadoSpell;
import com.dalbenia.edenpower.impl.server.data.WorldTrialInbox;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.mixin.UnlockProjectileOwnerAccessor;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** 触发类主动技能解锁事件。 */
@EventBusSubscriber(modid = "eden_power")
public final class ActiveSkillUnlockEvents {
    private ActiveSkillUnlockEvents() {}
    public static void advance(ServerPlayer player, String id) {
        // The unlock happens only when advanceActiveSkillUnlock reports true; otherwise only the
        // counter moves.
        if (player.getData(SpellData.DATA).advanceActiveSkillUnlock(id)) SpellUnlockService.unlock(player, id);
    }

    /**
     * A projectile with a non-player owner gives no credit. A projectile with no owner entity but
     * the trial mark gives the owner UUID stored on it, read through the accessor, so the kill
     * still counts when the owner entity is not resolved.
     */
    private static UUID attackerId(DamageSource source) {
        if (source.getDirectEntity() instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer player) return player.getUUID();
            if (owner == null && projectile.getPersistentData().getBoolean("eden_power:trial_player_projectile")) {
                return ((UnlockProjectileOwnerAccessor) projectile).edenPower$ownerUUID();
            }
            return null;
        }
        return source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
    }

    public static boolean isTrialEnemy(ServerPlayer player, LivingEntity target) {
        // Alliance is checked in both directions; if either side counts the other as an ally, the
        // target does not qualify.
        return target instanceof Enemy && !target.isSpectator() && !target.isAlliedTo(player) && !player.isAlliedTo(target);
    }

    private static void advanceUnique(LivingEntity target, UUID owner, String id, UUID source) {
        MinecraftServer server = target.getServer();
        if (server == null || owner == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        // An offline owner's progress goes to the world inbox instead of being lost; on login,
        // onLogin calls UnlockTrialDelivery.deliver.
        if (player == null) {
            WorldTrialInbox.get(server).append(owner, id, source);
            return;
        }
        SpellData data = player.getData(SpellData.DATA);
        // The progress is read before advancing so that a change without an unlock can be
        // detected. In that case only aerial_slam pushes the updated unlock state to the client.
        int previous = data.getActiveSkillUnlockProgress(id);
        if (data.advanceUniqueActiveSkillUnlock(id, source)) SpellUnlockService.unlock(player, id);
        else if ("aerial_slam".equals(id) && data.getActiveSkillUnlockProgress(id) != previous) {
            SpellUnlockService.syncUnlocks(player);
        }
    }

    private static void trialKill(LivingEntity target, UUID owner, String id) {
        String key = "eden_power:unlock_kill_" + id;
        // A persistent per-trial flag on the target stops the same entity from counting twice for
        // that trial. The flag is written only after the progress has been advanced.
        if (target.getPersistentData().getBoolean(key)) return;
        advanceUnique(target, owner, id, target.getUUID());
        target.getPersistentData().putBoolean(key, true);
    }

    private static boolean directFireball(DamageSource source) {
        // Fireball credit comes either from a spell damage source credited to fireball, or from a
        // SkillFireball entity marked as a spell whose skill tag is fireball.
        if (source instanceof SpellDamage.Source spell) return "fireball".equals(spell.credit.skillId);
        Entity direct = source.getDirectEntity();
        return direct instanceof SkillFireball && SpellDamage.isSpell(direct)
                && "fireball".equals(direct.getPersistentData().getString("eden_power:spell_skill"));
    }

    private static void newTrialDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        MinecraftServer server = target.getServer();
        UUID owner = attackerId(event.getSource());
        // Offline owners still count. A null player skips the alliance check below but not the
        // Enemy and spectator checks.
        if (server == null || owner == null || !(target instanceof Enemy) || target.isSpectator()) return;
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null && !isTrialEnemy(player, target)) return;
        if (AerialSlamUnlockTrial.qualifies(target)) trialKill(target, owner, "aerial_slam");
        if (target instanceof Blaze) trialKill(target, owner, "fireball");
        if (target instanceof Shulker) trialKill(target, owner, "domain_collapse");
        // Undead killed directly by the fireball spell advance solar_torrent, not fireball.
        if (target.getType().is(EntityTypeTags.UNDEAD) && directFireball(event.getSource())) {
            trialKill(target, owner, "solar_torrent");
        }
        // A kill by the shock spell counts for minghai_tiannu only in the Overworld while it is
        // thundering.
        if (event.getSource() instanceof SpellDamage.Source spell && "shock".equals(spell.credit.skillId)
            && target.level().dimension().equals(Level.OVERWORLD) && target.level().isThundering()) {
            trialKill(target, owner, "minghai_tiannu");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UnlockTrialDelivery.deliver(player);
            checkHistory(player);
        }
    }

    /**
     * Running at lowest priority lets other listeners cancel the death first, and cancelled deaths
     * are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        newTrialDeath(event);
        // The checks below credit only source.getEntity(), so they need an online server player
        // and do not use the stored-owner path.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        LivingEntity target = event.getEntity();
        if (target instanceof Creeper creeper && creeper.isPowered()) SpellUnlockService.unlock(player, "earth_shock");
        if (target instanceof Vindicator && player.isInvisible()) SpellUnlockService.unlock(player, "shadow_lurk");
        if (target instanceof WitherBoss) SpellUnlockService.unlock(player, "bone_grip");
        if (target instanceof Ravager) SpellUnlockService.unlock(player, "mountain_stomp");
        if (target instanceof EnderDragon) SpellUnlockService.unlock(player, "frost_dragon_mist");
        if (target instanceof Warden) SpellUnlockService.unlock(player, "shifting_shadows");
        // Only Enemy kills advance the meteor_strike and shock counters, through the counter path
        // rather than an instant unlock.
        if (target instanceof Enemy) {
            if (SixStarGuidingTracker.isSixStarGuidingDamage(event.getSource())) advance(player, "meteor_strike");
            if (event.getSource() instanceof SpellDamage.Source source && "lightning_strike".equals(source.credit.skillId)) advance(player, "shock");
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        checkPiercingTrial(event);
        // frost_arrow unlocks when the player takes positive freeze damage.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0f
            && event.getSource().is(DamageTypes.FREEZE)) SpellUnlockService.unlock(player, "frost_arrow");
    }

    private static void checkPiercingTrial(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // The hit must do finite, positive arrow damage to a non-spectator Enemy, from a
        // crossbow-shot arrow whose pierce level is above 0.
        if (target.level().isClientSide() || !(target instanceof Enemy) || target.isSpectator()
            || !Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0f
            || !event.getSource().is(DamageTypes.ARROW)
            || !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
            || !arrow.shotFromCrossbow() || arrow.getPierceLevel() <= 0) return;
        ItemStack weapon = arrow.getWeaponItem();
        // The arrow's weapon item must also be a crossbow that carries the Piercing enchantment at
        // level 1 or higher.
        if (weapon == null || !weapon.is(Items.CROSSBOW)) return;
        var piercing = target.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING);
        if (EnchantmentHelper.getItemEnchantmentLevel(piercing, weapon) <= 0) return;
        UUID owner = attackerId(event.getSource());
        if (owner == null) return;
        ServerPlayer player = target.getServer().getPlayerList().getPlayer(owner);
        if (player != null && !isTrialEnemy(player, target)) return;
        // UnlockTrialRecords receives the arrow's persistent data, owner, target and damage, and
        // may run the callback. The callback advances rift_pierce with the arrow's UUID as the
        // source.
        UnlockTrialRecords.piercingHit(arrow.getPersistentData(), owner, target.getUUID(), event.getNewDamage(),
            () -> advanceUnique(target, owner, "rift_pierce", arrow.getUUID()));
    }

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        // Crafting a lightning rod unlocks lightning_strike.
        if (event.getEntity() instanceof ServerPlayer player && event.getCrafting().is(Items.LIGHTNING_ROD)) SpellUnlockService.unlock(player, "lightning_strike");
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var incoming = event.getEffectInstance().getEffect();
        // Only the four effects that pech_curse needs trigger a check. The incoming effect is
        // passed along so that it counts even if it is not yet on the player.
        if (incoming.equals(MobEffects.HUNGER) || incoming.equals(MobEffects.MOVEMENT_SLOWDOWN)
            || incoming.equals(MobEffects.POISON) || incoming.equals(MobEffects.WEAKNESS)) checkEffects(player, incoming);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The effect check runs every tick; the history checks run every 20 ticks and once at
            // login.
            checkEffects(player, null);
            if (player.tickCount % 20 == 0) checkHistory(player);
        }
    }

    private static void checkHistory(ServerPlayer player) {
        AtomicDisintegrationSpell.checkUnlock(player);
        TornadoSpell.checkUnlock(player);
    }

    private static void checkEffects(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> incoming) {
        // A dead player, or one who already has pech_curse, is skipped, so the unlock is not
        // retried every tick.
        if (!player.isAlive() || player.getData(SpellData.DATA).isActiveSkillUnlocked("pech_curse")) return;
        if (hasEffect(player, MobEffects.HUNGER, incoming) && hasEffect(player, MobEffects.MOVEMENT_SLOWDOWN, incoming)
            && hasEffect(player, MobEffects.POISON, incoming) && hasEffect(player, MobEffects.WEAKNESS, incoming)) {
            SpellUnlockService.unlock(player, "pech_curse");
        }
    }

    private static boolean hasEffect(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> required,
                                     net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> incoming) {
        // A required effect counts as present if it is the incoming effect or the player already
        // has it.
        return required.equals(incoming) || player.hasEffect(required);
    }
}
