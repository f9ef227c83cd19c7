/*
 * Decides whether a hit on a survival-mode player counts toward the soul_split unlock trial and,
 * if so, advances it. completed filters by game mode and hostileAttack, advances progress and
 * syncs unlocks only when the progress value changed while the skill is still locked.
 * hostileAttack works out the attacking entity, accepting projectiles fired by trial enemies, and
 * leaves the damage-type test to directDamage.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.spell.SpellData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;

/** 识别分魂解锁考验中敌对生物造成的直接伤害。 */
public final class SoulSplitUnlockTrial {
    private SoulSplitUnlockTrial() {
    }

    /**
     * 生存模式下受到考验敌人的直接伤害时推进解锁进度。
     */
    public static void completed(ServerPlayer player, DamageSource source) {
        if (player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL
                || !hostileAttack(player, source)) {
            return;
        }
        SpellData data = player.getData(SpellData.DATA);
        int before = data.getActiveSkillUnlockProgress("soul_split");
        ActiveSkillUnlockEvents.advance(player, "soul_split");
        // Unlock sync is sent only if advance moved the progress and the skill is not yet
        // unlocked; an unchanged value sends nothing.
        if (data.getActiveSkillUnlockProgress("soul_split") != before
                && !data.isActiveSkillUnlocked("soul_split")) {
            SpellUnlockService.syncUnlocks(player);
        }
    }

    private static boolean hostileAttack(ServerPlayer player, DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();
        // A projectile owned by a player is rejected, as is one whose owner and damage-source
        // entity are both set and differ; otherwise a missing source entity falls back to the
        // owner.
        if (direct instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            // 玩家弹射物与归属不一致的弹射物都不算敌对伤害。
            if (owner instanceof Player || owner != null && attacker != null && owner != attacker) {
                return false;
            }
            attacker = attacker != null ? attacker : owner;
        }
        if (!(attacker instanceof LivingEntity living)
                || !ActiveSkillUnlockEvents.isTrialEnemy(player, living)) {
            return false;
        }
        // A projectile hit is passed in as true, so it is accepted even when its damage type is
        // not tagged as a projectile.
        return directDamage(source, direct instanceof Projectile);
    }

    /** 排除坠落与火焰类环境伤害，只接受近战、音爆、弹射物与爆炸伤害。 */
    static boolean directDamage(DamageSource source, boolean projectile) {
        // Exclusions are checked first, so a type matching both an excluded and an accepted group
        // is rejected.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.CAMPFIRE)) {
            return false;
        }
        // 岩浆块等热地面同样属于环境伤害。
        if (source.is(DamageTypes.HOT_FLOOR)) {
            return false;
        }
        return source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
                || source.is(DamageTypes.SONIC_BOOM) || projectile
                || source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION);
    }
}
