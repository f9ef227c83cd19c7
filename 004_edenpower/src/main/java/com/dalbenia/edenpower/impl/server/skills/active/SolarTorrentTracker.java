/*
 * Runs the solar torrent beam on the server. start records a Beam and fires the first pulse. Each
 * channel tick may claim a pulse, spend one mana installment and damage whatever the ray hits, and
 * every fourth tick sends a visual payload to the caster and to players tracking them. stop
 * removes the beam and sends a finished payload. While a pulse is damaging its target, that entity
 * is stored as irradiated so the knockback handler can cancel its knockback.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-owned beam simulation. Damage is applied on server ticks. */
@EventBusSubscriber(modid = "eden_power")
public final class SolarTorrentTracker {
    /**
     * Range, damage, installment and damage source are fixed when the beam starts. id identifies
     * this beam in visual payloads.
     */
    private record Beam(
            UUID id,
            float range,
            float damage,
            float installment,
            SpellDamage.Source source,
            SolarTorrentLogic.Schedule schedule
    ) {}

    private static final class State {
        final Map<ServerPlayer, Beam> beams = new IdentityHashMap<>();
        /**
         * Set only for the duration of a pulse's damage call.
         */
        LivingEntity irradiated;

        void clear() {
            beams.clear();
            irradiated = null;
        }
    }

    private static final RuntimeScope.Key<State> STATE =
            new RuntimeScope.Key<>(State::new, State::clear);

    private static State state(ServerPlayer player) {
        return SpellRuntime.get(player, STATE);
    }

    public static void start(ServerPlayer player, SolarTorrentActiveSkill skill, int level) {
        Beam beam = new Beam(
                UUID.randomUUID(),
                skill.range(level),
                ActiveSkillScaling.spellDamage(skill.baseSpellDamage(level),
                        AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER)),
                skill.initialManaCost(level),
                SpellDamage.source(player, "solar_torrent"),
                new SolarTorrentLogic.Schedule()
        );
        state(player).beams.put(player, beam);
        send(player, beam, 0, false);
        // A fresh schedule always claims elapsed 0, so the first pulse fires at once without
        // spending an installment here. A later tick at 0 cannot claim it again.
        if (beam.schedule.claim(0)) pulse(player, beam);
    }

    public static void tick(ServerPlayer player, int elapsed) {
        Beam beam = state(player).beams.get(player);
        if (beam == null) {
            // No running beam: end the channel.
            ActiveSkillManager.get().interruptOnInput(player);
            return;
        }
        if (beam.schedule.claim(elapsed)) {
            // Out of mana: end the channel without applying this pulse.
            if (!ManaManager.get().spend(player, beam.installment)) {
                ActiveSkillManager.get().interruptOnInput(player);
                player.displayClientMessage(Component.translatable(
                        "message.eden_power.solar_torrent.no_mana"), true);
                return;
            }
            pulse(player, beam);
        }
        // Visual updates go out at elapsed 0, 4, …, 76, independent of pulses.
        if (elapsed < SolarTorrentLogic.DURATION && elapsed % 4 == 0) {
            send(player, beam, elapsed, false);
        }
    }

    private static void pulse(ServerPlayer player, Beam beam) {
        SolarTorrentRay.Contact contact = SolarTorrentRay.trace(player, beam.range, 1F);
        LivingEntity target = contact.target();
        // canAffect also rejects a null target when the ray hits nothing.
        if (!SolarTorrentRay.canAffect(player, target) || beam.damage <= 0) return;
        // Knockback on the target is cancelled while the beam hurts it.
        State state = state(player);
        LivingEntity previous = state.irradiated;
        try {
            state.irradiated = target;
            // Damage goes to the collided body rather than the resolved target. The sound plays
            // only when hurt returns true.
            if (SpellDamage.hurt(contact.body(), beam.source, beam.damage)) {
                player.serverLevel().playSound(null,
                        contact.end().x, contact.end().y, contact.end().z,
                        ActiveSkillAudio.AMETHYST_BLOCK_HIT.get(),
                        SoundSource.PLAYERS, 2F, 1.55F);
            }
        } finally {
            // The earlier value is restored even if hurt throws, so no entity stays marked after
            // the pulse.
            state.irradiated = previous;
        }
    }

    public static boolean active(ServerPlayer player) {
        return state(player).beams.containsKey(player);
    }

    public static void stop(ServerPlayer player) {
        Beam beam = state(player).beams.remove(player);
        if (beam != null) {
            // The final payload reports elapsed as DURATION and finished as true.
            send(player, beam, SolarTorrentLogic.DURATION, true);
        }
    }

    private static void send(
            ServerPlayer player,
            Beam beam,
            int elapsed,
            boolean finished
    ) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new SolarTorrentVisualPayload(
                        player.level().dimension().location(),
                        player.getId(),
                        player.getUUID(),
                        beam.id,
                        elapsed,
                        beam.range,
                        finished
                )
        );
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // peek does not create state. Knockback is cancelled only for the exact entity being
        // damaged by the current pulse.
        State state = SpellRuntime.peek(event.getEntity(), STATE);
        if (state != null && event.getEntity() == state.irradiated) {
            event.setCanceled(true);
        }
    }

    private SolarTorrentTracker() {}
}
