/*
 * Turns marked spell projectiles into their stored damage and awards spell proficiency after a hit
 * lands, all on the server side. The incoming-damage handler replaces the amount first. The
 * post-damage handler then credits the caster in one of two ways. A SpellDamage.Source is credited
 * through its shared one-shot CastCredit. A projectile carrying the persistent tags is credited
 * through its own CREDITED_KEY flag, at most once.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.spell.SpellDefinitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Applies the damage marked on spell projectiles, then trains proficiency only on a hit. */
@EventBusSubscriber(modid = "eden_power")
public final class SpellDamageEvents {
    /**
     * Hits on entities of this type still mark a Source as having dealt damage, but they never
     * award proficiency.
     */
    private static final ResourceLocation TARGET_DUMMY_ID =
            ResourceLocation.fromNamespaceAndPath("dummmmmmy", "target_dummy");

    private SpellDamageEvents() {}

    @SubscribeEvent
    public static void onIncomingSpellDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        Entity direct = event.getSource().getDirectEntity();
        // Only projectiles with DAMAGE_KEY have their amount replaced. For example, a marked arrow
        // storing 7.5 deals 7.5 whatever the vanilla amount was, and unmarked projectiles keep the
        // vanilla amount.
        if (SpellDamage.isSpell(direct)) {
            event.setAmount(SpellDamage.damageOf(direct));
        }
    }

    @SubscribeEvent
    public static void onSpellDamageDealt(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Credit the pre-absorption amount that would have hit.
        float attemptedDamage = event.getNewDamage()
                + event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ABSORPTION);
        // For example, a hit fully absorbed by 4 absorption has new damage 0 plus 4 and still
        // counts. A hit that is blocked entirely, or one with NaN or infinite damage, awards
        // nothing.
        if (!Float.isFinite(attemptedDamage) || attemptedDamage <= 0F) {
            return;
        }
        MinecraftServer server = event.getEntity().getServer();
        if (server == null) {
            return;
        }
        // This is set before the dummy check, so a hit on a dummy still counts as dealt.
        if (event.getSource() instanceof SpellDamage.Source source) {
            source.dealtDamage = true;
        }
        if (TARGET_DUMMY_ID.equals(EntityType.getKey(event.getEntity().getType()))) {
            return;
        }
        if (event.getSource() instanceof SpellDamage.Source source) {
            ServerPlayer caster = server.getPlayerList().getPlayer(source.credit.casterId);
            // claim is evaluated last, so the one-shot credit is not used up while the caster is
            // offline or the skill id is unregistered. Every Source sharing the CastCredit
            // competes for this single award.
            if (caster != null && SpellDefinitions.contains(source.credit.skillId)
                    && source.credit.claim(attemptedDamage)) {
                SpellProgression.awardProficiency(caster, source.credit.skillId);
            }
            // Returning here keeps a Source whose direct entity is also a marked projectile from
            // being credited a second time through the tags.
            return;
        }
        Entity direct = event.getSource().getDirectEntity();
        if (!SpellDamage.isSpell(direct)) {
            return;
        }
        // A marked projectile credits its caster at most once.
        var data = direct.getPersistentData();
        String skillId = data.getString(SpellDamage.SKILL_KEY);
        // Projectiles marked only with the amount have no caster UUID, so they change damage but
        // never train proficiency.
        if (data.getBoolean(SpellDamage.CREDITED_KEY) || !data.hasUUID(SpellDamage.CASTER_KEY)
                || !SpellDefinitions.contains(skillId)) {
            return;
        }
        ServerPlayer caster = server.getPlayerList().getPlayer(data.getUUID(SpellDamage.CASTER_KEY));
        if (caster != null) {
            // The flag is set only when the caster is online. If the caster is offline, a later
            // hit by the same projectile can still credit them.
            data.putBoolean(SpellDamage.CREDITED_KEY, true);
            SpellProgression.awardProficiency(caster, skillId);
        }
    }
}
