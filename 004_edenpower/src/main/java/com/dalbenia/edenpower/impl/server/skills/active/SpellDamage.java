package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.SpellCombatValues;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * Spell damage helpers: scaled amounts, magic sources carrying a proficiency credit, and the
 * persistent-data tags marking spell projectiles.
 */
public final class SpellDamage {

    /**
     * Only this key decides isSpell, so a projectile carrying just the skill and caster tags is
     * not treated as a spell. The other keys stay package-private.
     */
    public static final String DAMAGE_KEY = "eden_power:spell_damage";
    static final String SKILL_KEY = "eden_power:spell_skill";
    static final String CASTER_KEY = "eden_power:spell_caster";
    static final String CREDITED_KEY = "eden_power:spell_credited";

    private SpellDamage() {}

    /** Scales a base spell damage by the caster's spell power. */
    public static float scaledDamage(ServerPlayer caster, float baseDamage) {
        ServerThreadAccess.require(caster);
        return ActiveSkillScaling.spellDamage(baseDamage, SpellCombatValues.power(caster));
    }

    /** Builds the magic source for a registered spell. */
    public static DamageSource damageSource(ServerPlayer caster, String skillId) {
        ServerThreadAccess.require(caster);
        // Unregistered ids are rejected here. The package-private source() does not repeat this
        // check.
        if (!com.dalbenia.edenpower.spell.SpellDefinitions.contains(skillId)) {
            throw new IllegalArgumentException("主动法术未注册：" + skillId);
        }
        return source(caster, skillId);
    }

    /** Applies a spell hit only when the target shares the caster's level and the source belongs to the caster. */
    public static boolean hurt(ServerPlayer caster, Entity target, DamageSource source, float scaled) {
        ServerThreadAccess.require(caster);
        Objects.requireNonNull(source, "伤害来源不能为空");
        // The caster check compares references, so a source built for one player cannot land a hit
        // for another. Hits across levels are dropped.
        if (target == null || target.level() != caster.level() || source.getEntity() != caster) {
            return false;
        }
        return hurt(target, source, scaled);
    }

    /** Stores the already-scaled value for projectiles; null or non-projectiles are ignored. */
    public static void mark(@Nullable Entity projectile, float scaledDamage) {
        if (projectile instanceof Projectile) {
            // NaN and infinities are stored as 0 and negatives are clamped. For example -3 becomes
            // 0 and 7.5 stays 7.5.
            projectile.getPersistentData().putFloat(DAMAGE_KEY, Float.isFinite(scaledDamage)
                    ? Math.max(0F, scaledDamage) : 0F);
        }
    }

    /** Stores the damage and the server-owned proficiency identity carried by the projectile. */
    public static void mark(Projectile projectile, float scaledDamage, String skillId, ServerPlayer caster) {
        mark((Entity) projectile, scaledDamage);
        var data = projectile.getPersistentData();
        data.putString(SKILL_KEY, skillId);
        data.putUUID(CASTER_KEY, caster.getUUID());
        // The flag starts false so the first qualifying hit of this projectile can credit the
        // caster.
        data.putBoolean(CREDITED_KEY, false);
    }

    /** Returns whether the entity was explicitly marked as a spell projectile. */
    public static boolean isSpell(@Nullable Entity projectile) {
        return projectile instanceof Projectile && projectile.getPersistentData().contains(DAMAGE_KEY);
    }

    /** Reads the marked spell damage from the specific entity instance. */
    public static float damageOf(@Nullable Entity projectile) {
        // Null, non-projectile or unmarked entities read as 0.
        return isSpell(projectile) ? projectile.getPersistentData().getFloat(DAMAGE_KEY) : 0F;
    }

    /** Clears both the amount and the credit identity from the entity. */
    public static void clear(@Nullable Entity entity) {
        // Removing DAMAGE_KEY makes isSpell false. The entity then stops overriding damage and can
        // no longer credit.
        if (entity != null) {
            var data = entity.getPersistentData();
            data.remove(DAMAGE_KEY);
            data.remove(SKILL_KEY);
            data.remove(CASTER_KEY);
            data.remove(CREDITED_KEY);
        }
    }

    /** One-shot proficiency claim shared by a cast and the sources derived from it. */
    public static final class CastCredit {
        final UUID casterId;
        final String skillId;
        private boolean awarded;

        CastCredit(UUID casterId, String skillId) {
            this.casterId = casterId;
            this.skillId = skillId;
        }

        boolean claim(float actualDamage) {
            // Non-finite or non-positive damage does not consume the claim, so a later real hit
            // can still award. After one success every call returns false.
            if (awarded || !Float.isFinite(actualDamage) || actualDamage <= 0F) {
                return false;
            }
            awarded = true;
            return true;
        }
    }

    /** Magic damage source carrying the cast's proficiency credit. */
    static final class Source extends DamageSource {
        final CastCredit credit;
        boolean dealtDamage;

        Source(net.minecraft.server.level.ServerPlayer caster, String skillId) {
            // The caster is both the direct and the causing entity.
            super(caster.damageSources().magic().typeHolder(), caster, caster);
            this.credit = new CastCredit(caster.getUUID(), skillId);
        }

        private Source(net.minecraft.server.level.ServerPlayer caster, CastCredit credit) {
            super(caster.damageSources().magic().typeHolder(), caster, caster);
            this.credit = credit;
        }

        Source(net.minecraft.core.Holder<DamageType> type, Entity direct,
               net.minecraft.server.level.ServerPlayer caster, CastCredit credit) {
            super(caster.damageSources().magic().typeHolder(), direct, caster);
            this.credit = credit;
        }
    }

    static Source source(ServerPlayer caster, String skillId) {
        return new Source(caster, skillId);
    }

    /** Creates a caster-direct magic source that shares an existing cast's credit. */
    static Source playerImpact(ServerPlayer caster, Source cast) {
        // Both sources hold the same CastCredit, so whichever hits first uses the single award.
        return new Source(caster, cast.credit);
    }

    public static boolean hurt(Entity target, DamageSource source, float scaled) {
        // Client-side, non-finite, zero or negative amounts deal nothing and return false.
        if (target == null || target.level().isClientSide()
                || !Float.isFinite(scaled) || scaled <= 0F) {
            return false;
        }
        // Sources that are not spell sources are re-issued as magic damage with the same entities.
        var applied = source instanceof Source ? source : new DamageSource(
                target.damageSources().magic().typeHolder(),
                source.getDirectEntity(), source.getEntity());
        // A Source is passed unchanged so onSpellDamageDealt can still read its credit. A
        // re-issued source would lose it.
        return com.dalbenia.edenpower.impl.server.effects.DamageStateGuard.hurt(target, applied, scaled);
    }

    public static CastCredit credit(ServerPlayer caster, String skillId) {
        // Each call makes a separate credit. Pass one instance to every source of a cast to award
        // at most once per cast.
        return new CastCredit(caster.getUUID(), skillId);
    }

    /**
     * Creates a spell source with a separate direct entity that shares the given credit. The damage
     * type is always magic; the type argument is not used.
     */
    public static DamageSource source(Holder<DamageType> type, Entity direct,
                                      ServerPlayer caster, CastCredit credit) {
        return new Source(type, direct, caster, credit);
    }
}
