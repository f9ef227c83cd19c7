/*
 * Captures a server player's combat and movement state when constructed and writes it back in
 * restore. The constructor reads vanilla entity fields (health, air, fire, frost, pose, rotation,
 * motion, swing animation), food data as NBT, NBT copies of active effects and detached copies of
 * each attribute the player has. It also takes snapshots from mana, spell cooldowns, the star and
 * sword trackers, the soul shield, soul homecoming and shadow lurk. restore ends running channels
 * and actions, then reapplies effects and attributes, rebuilds equipment modifiers from the gear
 * worn at that moment, teleports to the given position and finally syncs mana and skill state to
 * the client.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.MyriadSwordsTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SixStarGuidingTracker;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulShieldEffect;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.Vec3;

/**
 * 分魂开始时玩家状态的瞬时快照，结束时据此恢复。
 */
public final class SoulSplitSnapshot {
    private final float health;
    private final float absorption;
    private final float mana;
    private final float fallDistance;
    private final int air;
    private final int fire;
    private final int frozen;
    private final float yaw;
    private final float pitch;
    private final boolean sprinting;
    private final boolean crouching;
    private final Pose pose;
    private final Vec3 motion;
    /**
     * Filled by addAdditionalSaveData in the constructor; restore reads a copy, so this tag itself
     * is never passed to the live food data and restore can run more than once.
     */
    private final CompoundTag food = new CompoundTag();
    /**
     * Stored as NBT copies rather than live MobEffectInstance objects, so later ticking of the
     * player's effects cannot change what is restored.
     */
    private final List<CompoundTag> effects;
    /**
     * Detached copies made in the constructor; their change callback does nothing, so editing them
     * never notifies the player.
     */
    private final List<AttributeInstance> attributes = new ArrayList<>();
    private final List<TickCooldowns.Cooldown> cooldowns;
    private final SixStarGuidingTracker.Snapshot stars;
    private final MyriadSwordsTracker.Snapshot swords;
    private final float soulHealth;
    private final float soulMaximum;
    private final List<SoulHomecomingBox.CooldownState> homeCooldowns;
    private final SoulHomecomingEffect.CombatSnapshot homeState;
    private final float headYaw;
    private final float bodyYaw;
    private final float attack;
    private final int swingTime;
    private final boolean swinging;
    private final InteractionHand swingHand;
    private final ShadowLurkManager.AttackSnapshot shadowAttack;
    /**
     * Attribute and modifier ids contributed by the gear worn at snapshot time, used by restore to
     * strip those modifiers again.
     */
    private final List<EquipmentModifier> equipment = new ArrayList<>();

    public SoulSplitSnapshot(ServerPlayer player) {
        this.health = player.getHealth();
        this.absorption = player.getAbsorptionAmount();
        this.mana = ManaManager.get().mana(player);
        this.fallDistance = player.fallDistance;
        this.air = player.getAirSupply();
        this.fire = player.getRemainingFireTicks();
        this.frozen = player.getTicksFrozen();
        this.yaw = player.getYRot();
        this.pitch = player.getXRot();
        this.sprinting = player.isSprinting();
        this.crouching = player.isShiftKeyDown();
        this.pose = player.getPose();
        this.motion = player.getDeltaMovement();
        player.getFoodData().addAdditionalSaveData(food);
        this.effects = player.getActiveEffects().stream()
                .map(effect -> (CompoundTag) effect.save().copy())
                .toList();
        // Walks every registered attribute; ones the player does not have (getAttribute returns
        // null) are skipped, so only attributes present at snapshot time are saved.
        for (var holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            var original = player.getAttribute(holder);
            if (original == null) continue;
            // replaceFrom copies the base value and modifiers of the live instance into this
            // detached one.
            var copy = new AttributeInstance(holder, unused -> {
            });
            copy.replaceFrom(original);
            attributes.add(copy);
        }
        this.cooldowns = player.getData(SpellData.DATA).getActiveSkillCooldownSnapshot();
        this.stars = SixStarGuidingTracker.snapshot(player);
        this.swords = MyriadSwordsTracker.snapshot(player);
        var soul = player.getData(SoulShieldData.DATA);
        this.soulHealth = soul.getEtherealHealth();
        this.soulMaximum = soul.getMaxEtherealHealth();
        // Cooldowns are taken against the current game time; restore passes the game time at its
        // own call.
        this.homeCooldowns = SoulHomecomingEffect.box(player)
                .snapshotCooldowns(player.level().getGameTime());
        this.homeState = SoulHomecomingEffect.snapshotCombat(player);
        this.headYaw = player.yHeadRot;
        this.bodyYaw = player.yBodyRot;
        this.attack = player.attackAnim;
        this.swingTime = player.swingTime;
        this.swinging = player.swinging;
        this.swingHand = player.swingingArm;
        this.shadowAttack = ShadowLurkManager.snapshotAttackBuff(player);
        // For each equipment slot, records every attribute modifier the item in that slot
        // supplies, as an attribute and modifier id pair.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.getItemBySlot(slot).forEachModifier(slot, (attribute, modifier) ->
                    equipment.add(new EquipmentModifier(attribute, modifier.id())));
        }
    }

    /**
     * 恢复快照记录的状态，并把玩家传送到给定位置。
     */
    public void restore(ServerPlayer player, Vec3 position) {
        // Ends the active channel, phasing cast, homecoming channel and, only while lurking,
        // shadow lurk before any saved state is written back.
        ActiveSkillManager.get().clearChannel(player);
        PhasingCastManager.cancel(player);
        SoulHomecomingEffect.endChannel(player);
        if (ShadowLurkManager.isLurking(player)) {
            ShadowLurkManager.cleanup(player, true);
        }
        player.stopRiding();
        player.stopUsingItem();
        if (player.isSleeping()) player.stopSleepInBed(true, true);
        // Clears all current effects, then loads each saved tag from a copy; a tag that loads to
        // null is skipped.
        player.removeAllEffects();
        for (CompoundTag saved : effects) {
            MobEffectInstance effect = MobEffectInstance.load(saved.copy());
            if (effect != null) player.forceAddEffect(effect, player);
        }
        // Overwrites base value and modifiers of each saved attribute the player still has; this
        // also brings back the modifiers of gear worn at snapshot time.
        for (AttributeInstance saved : attributes) {
            AttributeInstance live = player.getAttribute(saved.getAttribute());
            if (live != null) live.replaceFrom(saved);
        }
        // 去掉快照时的装备修饰符，再按当前装备重新添加
        for (EquipmentModifier modifier : equipment) {
            AttributeInstance attribute = player.getAttribute(modifier.attribute());
            if (attribute != null) attribute.removeModifier(modifier.id());
        }
        // Adds the current gear's modifiers as transient ones; addOrUpdateTransientModifier
        // replaces a modifier with the same id, so an item worn both then and now ends with a
        // single copy.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.getItemBySlot(slot).forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance live = player.getAttribute(attribute);
                if (live != null) live.addOrUpdateTransientModifier(modifier);
            });
        }
        ShadowLurkManager.restoreAttackBuff(player, shadowAttack);
        player.setShiftKeyDown(crouching);
        player.setSprinting(sprinting);
        player.setPose(pose);
        // After the teleport, head, body and attack animation values are set in both the current
        // and previous-tick fields, so the client does not interpolate from the pre-restore
        // angles.
        player.connection.teleport(position.x, position.y, position.z, yaw, pitch);
        player.yHeadRot = player.yHeadRotO = headYaw;
        player.yBodyRot = player.yBodyRotO = bodyYaw;
        player.attackAnim = player.oAttackAnim = attack;
        player.swingTime = swingTime;
        player.swinging = swinging;
        player.swingingArm = swingHand;
        player.setDeltaMovement(motion);
        // Marks the motion set above to be sent to the client.
        player.hurtMarked = true;
        // Health is capped by the maximum after the attribute restore; e.g. saved health 20 with a
        // current maximum of 16 gives 16.
        player.setHealth(Math.min(health, player.getMaxHealth()));
        player.setAbsorptionAmount(absorption);
        player.setAirSupply(air);
        player.setRemainingFireTicks(fire);
        player.setTicksFrozen(frozen);
        player.fallDistance = fallDistance;
        // Clears the hurt flash and death animation counters.
        player.hurtTime = 0;
        player.deathTime = 0;
        player.getFoodData().readAdditionalSaveData(food.copy());
        SpellData data = player.getData(SpellData.DATA);
        player.getData(ManaData.DATA).setMana(mana);
        data.restoreActiveSkillCooldowns(cooldowns, "soul_split");
        SixStarGuidingTracker.restore(player, stars);
        MyriadSwordsTracker.restore(player, swords);
        var soul = player.getData(SoulShieldData.DATA);
        soul.setMaxEtherealHealth(soulMaximum);
        soul.setEtherealHealth(soulHealth);
        SoulShieldEffect.sync(player);
        SoulHomecomingEffect.box(player).restoreCooldowns(player.level().getGameTime(), homeCooldowns);
        SoulHomecomingEffect.restoreCombat(player, homeState);
        // Client syncs run last, after every data write above.
        ManaManager.get().syncToPlayer(player);
        ActiveSkillManager.get().syncToPlayer(player);
    }

    /**
     * Holds just enough to remove one equipment modifier later: its attribute and modifier id.
     */
    private record EquipmentModifier(Holder<Attribute> attribute, ResourceLocation id) {}
}
