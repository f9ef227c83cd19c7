/*
 * Attributes burning and poison damage to the spell caster. A mark call stores a compound in the
 * target's persistent data under FIRE or POISON, recording the caster's UUID, the expiry game
 * time, the caster's spell power and a level multiplier. When an unattributed burn or poison hit
 * arrives while a marker is active, settle cancels it and deals the hit again as magic damage from
 * the caster, scaled by the stored values. New poison effects clear the poison marker, and every
 * 20 ticks expired markers are removed.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** 法术施加的火焰与剧毒标记：记录施法者、到期时间、法术强度与等级倍率，用于结算法术伤害。 */
@EventBusSubscriber(modid = "eden_power")
public final class SpellStatusDamage {
    public static final String FIRE = "eden_power:spell_fire";
    public static final String POISON = "eden_power:spell_poison";

    /** Set while a marked hit is dealt again, so that hit is not settled a second time. */
    private static boolean settling;

    private SpellStatusDamage() {
    }

    public static void markFire(Entity target, Entity caster) {
        // The marker lasts exactly as long as the target's current fire ticks, so call this after
        // setting the target on fire. With no fire, nothing is marked.
        mark(target, caster, FIRE, target.getRemainingFireTicks());
    }

    public static void markPoison(LivingEntity target, Entity caster) {
        // Marks only if poison is already on the target. effectAdded deletes the poison marker
        // whenever poison is added, so this call must come after the effect is applied.
        MobEffectInstance poison = target.getEffect(MobEffects.POISON);
        if (poison != null) {
            mark(target, caster, POISON, poison.getDuration());
        }
    }

    private static void mark(Entity target, Entity caster, String key, int ticks) {
        if (caster == null || ticks <= 0) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putUUID("caster", caster.getUUID());
        // The expiry is inclusive in active(). At game time 1000 with 100 ticks, the marker holds
        // through tick 1100.
        tag.putLong("until", target.level().getGameTime() + ticks);
        double contribution = caster instanceof LivingEntity living
                ? AttributeRegistry.safeValue(living, AttributeRegistry.SPELL_POWER)
                : 0.0D;
        tag.putDouble("spellPower", contribution);
        // The skill level is read from fireball for fire and from pech_curse for any other key.
        String skillId = FIRE.equals(key) ? "fireball" : "pech_curse";
        // Casters that are not players count as level 1.
        int level = caster instanceof ServerPlayer player
                ? SkillStateService.get().getPlayerSkillLevel(player, skillId)
                : 1;
        // The multiplier is damageForLevel applied to a base of 1 at the caster's current level
        // out of 10. Because it is frozen into the marker, a later level change does not affect
        // damage from an existing marker.
        tag.putFloat("levelMultiplier", ActiveSkillScaling.damageForLevel(1.0F, level, 10));
        target.getPersistentData().put(key, tag);
    }

    public static boolean active(Entity target, String key) {
        // Always false on the client side, so settlement happens only on the server.
        return !target.level().isClientSide() && target.getPersistentData().contains(key)
                && target.getPersistentData().getCompound(key).getLong("until") >= target.level().getGameTime();
    }

    public static float scaledDamage(Entity target, String key, float base) {
        CompoundTag tag = target.getPersistentData().getCompound(key);
        // A marker without a stored multiplier scales by 1.
        float levelMultiplier = tag.contains("levelMultiplier") ? tag.getFloat("levelMultiplier") : 1.0F;
        float damage = ActiveSkillScaling.spellDamage(base * levelMultiplier, tag.getDouble("spellPower"));
        // 剧毒类效果只能降到 1 点生命，不能直接打死
        if (POISON.equals(key) && target instanceof LivingEntity living) {
            // Caps the result at the target's health minus 1. At 3 health a 5-damage hit becomes
            // 2, and below 1 health the hit becomes 0.
            return Math.min(damage, Math.max(0.0F, living.getHealth() - 1.0F));
        }
        return damage;
    }

    public static DamageSource source(Entity target, String key) {
        CompoundTag tag = target.getPersistentData().getCompound(key);
        // Resolves the caster by UUID in the target's server level. If the caster has left or the
        // level is not a ServerLevel, the source carries no entity.
        Entity caster = target.level() instanceof ServerLevel level && tag.hasUUID("caster")
                ? level.getEntity(tag.getUUID("caster"))
                : null;
        return new DamageSource(target.damageSources().magic().typeHolder(), caster, caster);
    }

    /**
     * Poison and burning damage carry no attacker of their own. On a target with an active marker
     * the hit is dealt again from the caster's source, scaled by the spell power and level
     * multiplier the marker captured.
     */
    @SubscribeEvent
    public static void settle(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource damage = event.getSource();
        // Poison is tested first: any magic hit on a poisoned target counts as poison. Otherwise
        // only the ON_FIRE damage type counts as burning.
        String key = damage.is(DamageTypes.MAGIC) && target.hasEffect(MobEffects.POISON) ? POISON
                : damage.is(DamageTypes.ON_FIRE) ? FIRE : null;
        // Hits that already name an attacker, and hits with no active marker, pass through
        // unchanged.
        if (settling || key == null || damage.getEntity() != null || !active(target, key)) {
            return;
        }
        // The original hit is cancelled before the replacement is dealt. The finally block resets
        // the flag even if hurt throws, so later hits are still settled.
        event.setCanceled(true);
        settling = true;
        try {
            target.hurt(source(target, key), scaledDamage(target, key, event.getAmount()));
        } finally {
            settling = false;
        }
    }

    @SubscribeEvent
    public static void effectAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance().is(MobEffects.POISON)) {
            // Any fresh poison effect drops the existing marker. The new poison is therefore
            // unscaled unless markPoison runs again afterwards.
            event.getEntity().getPersistentData().remove(POISON);
        }
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        Entity target = event.getEntity();
        // Cleanup runs on the server only, every 20 ticks of the entity's own tick count. active()
        // checks expiry itself, so markers left between sweeps are never settled.
        if (target.level().isClientSide() || target.tickCount % 20 != 0) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        boolean fire = data.contains(FIRE);
        boolean poison = data.contains(POISON);
        if (!fire && !poison) {
            return;
        }
        long now = target.level().getGameTime();
        // The fire marker is dropped once it has expired or the target is no longer burning.
        if (fire && (data.getCompound(FIRE).getLong("until") < now || target.getRemainingFireTicks() <= 0)) {
            data.remove(FIRE);
        }
        // The poison marker is dropped once it has expired, or when the target is not living or no
        // longer has poison.
        if (poison && (data.getCompound(POISON).getLong("until") < now
                || !(target instanceof LivingEntity living) || !living.hasEffect(MobEffects.POISON))) {
            data.remove(POISON);
        }
    }
}
