/*
 * Connects the mana rules to live player data: ManaEnvironment gets an Attributes adapter and
 * ManaProjection gets a sink that sends each projected state to its player. The adapter reads
 * maximum and regeneration from the player's MAX_MANA and MANA_REGEN attribute values, narrowing
 * them to float, and routes refresh to ActiveSkillManaBonus. Both bindings are made only inside
 * install, so neither takes effect until install has run.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.ability.ManaEnvironment;
import com.dalbenia.edenpower.impl.ability.ManaProjection;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.mana.ActiveSkillManaBonus;
import com.dalbenia.edenpower.network.SManaPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Connects mana rules to the player's mana attributes and the network projection. */
public final class ManaComposition {
    private ManaComposition() {}

    public static void install() {
        ManaEnvironment.install(new ManaEnvironment.Attributes() {
            @Override public float maximum(ServerPlayer player) {
                return (float) player.getAttributeValue(AttributeRegistry.MAX_MANA);
            }

            @Override public float regeneration(ServerPlayer player) {
                return (float) player.getAttributeValue(AttributeRegistry.MANA_REGEN);
            }

            @Override public void refresh(ServerPlayer player) {
                ActiveSkillManaBonus.refresh(player);
            }
        });
        // Sends current, maximum and regeneration only to the given player, packed into one
        // SManaPayload.
        ManaProjection.install((player, current, maximum, regeneration) ->
                PacketDistributor.sendToPlayer(player, new SManaPayload(current, maximum, regeneration)));
    }
}
