/*
 * Registers sinks that route facts emitted by the spell and mana domains to the journey and
 * identity services. Cast completions, practice, loadout changes and natural regeneration go to
 * JourneyService, while activations and mana spending go to IdentityEvents. Each forward runs
 * through attempt, so a failing consumer is logged instead of propagating back into the code that
 * emitted the fact.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.ability.ManaFacts;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.events.IdentityEvents;
import com.dalbenia.edenpower.impl.spell.SpellFacts;

import net.minecraft.server.level.ServerPlayer;

/** Host boundary from the spell and mana domains to their fact consumers. */
public final class SpellFactsComposition {
    private SpellFactsComposition() {}

    /**
     * Forwards cast, mana and progression facts to the journey and identity services.
     */
    public static void install() {
        SpellFacts.install(new SpellFacts.Sink() {
            @Override
            public int evidenceGeneration(ServerPlayer player) {
                // The generation number is the journey cast epoch, and completed hands a
                // generation back unchanged to JourneyService.spellCast.
                return JourneyService.castEpoch(player);
            }

            @Override
            public void completed(ServerPlayer player, String skill, float mana, int generation) {
                attempt(player, () -> JourneyService.spellCast(player, skill, mana, generation));
            }

            @Override
            public void activated(ServerPlayer player, String skill) {
                attempt(player, () -> IdentityEvents.onSpellCast(player, skill));
            }

            @Override
            public void trained(ServerPlayer player, String skill, int before, int after) {
                attempt(player, () -> JourneyService.spellPractice(player, skill, before, after));
            }

            @Override
            public void loadoutChanged(ServerPlayer player) {
                attempt(player, () -> JourneyService.checkSpells(player));
            }
        });
        ManaFacts.install(new ManaFacts.Sink() {
            @Override
            public void spent(ServerPlayer player, float amount) {
                attempt(player, () -> IdentityEvents.onManaSpent(player, amount));
            }

            @Override
            public void regenerated(ServerPlayer player, float amount) {
                attempt(player, () -> JourneyService.naturalMana(player, amount));
            }
        });
    }

    /**
     * Runs a fact consumer; runtime failures are logged and not propagated to the source mechanism.
     */
    private static void attempt(ServerPlayer player, Runnable task) {
        // Only RuntimeException is caught, so an Error thrown by a consumer still reaches the
        // caller.
        try {
            task.run();
        } catch (RuntimeException exception) {
            // The player UUID fills the single placeholder, and the exception is passed as the
            // trailing argument.
            Edenpower.LOGGER.error("施法事实消费失败；玩家={}",
                    player.getUUID(), exception);
        }
    }
}
