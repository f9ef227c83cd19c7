/*
 * Registers a mana adapter with the spell execution environment, so spell code can read and change
 * a player's mana without depending on the mana package. Reads go through ManaManager, writes go
 * straight to the player's attached ManaData, and committed spends are reported back to
 * ManaManager as reserved spend.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellExecutionEnvironment;

import net.minecraft.server.level.ServerPlayer;

/** Host adapter giving spell execution access to player mana. */
public final class SpellExecutionComposition {
    private SpellExecutionComposition() {}

    /** Connects spell execution to the player's mana state and the reserved-spend record. */
    public static void install() {
        SpellExecutionEnvironment.install(new SpellExecutionEnvironment.Mana() {
            @Override
            public float current(ServerPlayer player) {
                return ManaManager.get().mana(player);
            }

            @Override
            public float maximum(ServerPlayer player) {
                return ManaManager.get().maxMana(player);
            }

            @Override
            public void set(ServerPlayer player, float mana) {
                // Writes the attached ManaData directly, unlike the two reads, which go through
                // ManaManager.
                player.getData(ManaData.DATA).setMana(mana);
            }

            @Override
            public void committed(ServerPlayer player, float amount) {
                ManaManager.get().recordReservedSpend(player, amount);
            }
        });
    }
}
