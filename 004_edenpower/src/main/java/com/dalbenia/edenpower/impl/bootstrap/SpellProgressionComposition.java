/*
 * Wires caster progression into the host in three parts. Spell power is looked up from the
 * player's SPELL_POWER attribute. Progression changes are pushed to that player's client as
 * network payloads. Progression side effects are delegated to the active skill and mana managers.
 * Each part is an anonymous implementation passed to the spell side's install methods, so the
 * spell code only sees those interfaces.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.impl.spell.SpellCombatValues;
import com.dalbenia.edenpower.impl.spell.SpellProgressionEffects;
import com.dalbenia.edenpower.impl.spell.SpellProgressionSync;
import com.dalbenia.edenpower.network.SActiveSkillProficiencyPayload;
import com.dalbenia.edenpower.network.SActiveSkillProficiencySnapshotPayload;
import com.dalbenia.edenpower.network.SActiveSkillUnlocksPayload;

import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Host-owned effect and synchronization composition for caster progression. */
public final class SpellProgressionComposition {
    private SpellProgressionComposition() {}

    /** Installs spell power lookup, progression sync packets, and progression side effects. */
    public static void install() {
        // The lookup goes through AttributeRegistry.safeValue with SPELL_POWER, not through the
        // player's attribute instance.
        SpellCombatValues.install(player -> AttributeRegistry.safeValue(
                player,
                AttributeRegistry.SPELL_POWER));
        SpellProgressionSync.install(new SpellProgressionSync.Sink() {
            @Override
            public void unlocks(ServerPlayer player, List<String> unlocked, Map<String, Integer> requirements) {
                // Each sync sends one payload to this player alone; the empty array means no extra
                // payloads are bundled with it.
                PacketDistributor.sendToPlayer(player, new SActiveSkillUnlocksPayload(unlocked, requirements),
                        new CustomPacketPayload[0]);
            }

            @Override
            public void proficiency(ServerPlayer player, String skill, int points) {
                PacketDistributor.sendToPlayer(player, new SActiveSkillProficiencyPayload(skill, points),
                        new CustomPacketPayload[0]);
            }

            @Override
            public void proficiencies(ServerPlayer player, Map<String, Integer> points) {
                // Sends the whole points map as one snapshot, whereas proficiency sends a single
                // skill's points.
                PacketDistributor.sendToPlayer(player, new SActiveSkillProficiencySnapshotPayload(points),
                        new CustomPacketPayload[0]);
            }
        });
        SpellProgressionEffects.install(new SpellProgressionEffects.Sink() {
            @Override
            public void cancel(ServerPlayer player, String skill) {
                // Delegates to ActiveSkillManager's progression-change cancellation for this
                // skill.
                ActiveSkillManager.get().cancelForProgressChange(player, skill);
            }

            @Override
            public void refreshMana(ServerPlayer player) {
                ManaManager.get().syncToPlayer(player);
            }
        });
    }
}
