/*
 * Copies a player's saved progress onto the player entity that replaces it, by passing each
 * attachment through NBT. cloneProgress first checks both players with PlayerFormatGuard. It then
 * builds thirteen fresh attachment objects, each loaded from the original's serialized data, and
 * sets all of them on the replacement only after every one has loaded. Last, it copies the benefit
 * credential. Any RuntimeException marks both players through PlayerFormatGuard.reject and is then
 * rethrown.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.persistence.BenefitPlayerFile;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.data.WorldAbilityData;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.spell.SpellData;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerStateLifecycle {
    private PlayerStateLifecycle() {}

    /**
     * The original is only read here and the replacement is only written. The original is
     * serialized with its own registry access and loaded with the replacement's, so each value is
     * resolved against the registries of the entity that will hold it.
     */
    public static void cloneProgress(ServerPlayer original, ServerPlayer replacement) {
        try {
            // Both checks run before any data is read or written. If either throws, the
            // replacement gets no new state, and the exception still reaches the catch block
            // below, so both players are rejected.
            PlayerFormatGuard.requireWritable(original);
            PlayerFormatGuard.requireWritable(replacement);
            // Each attachment is rebuilt as a new object from the original's serialized form
            // rather than being handed over. The replacement therefore gets a freshly constructed
            // instance, not the one the original holds.
            AbilityData abilities = new AbilityData();
            abilities.deserializeNBT(replacement.registryAccess(),
                    original.getData(AbilityData.DATA).serializeNBT(original.registryAccess()));
            SpellData spells = new SpellData();
            spells.deserializeNBT(replacement.registryAccess(), original.getData(SpellData.DATA).serializeNBT(original.registryAccess()));
            IdentityData identity = new IdentityData();
            identity.deserializeNBT(replacement.registryAccess(), original.getData(IdentityData.DATA).serializeNBT(original.registryAccess()));
            KeepsakeData keepsake = new KeepsakeData();
            keepsake.deserializeNBT(replacement.registryAccess(), original.getData(KeepsakeData.DATA).serializeNBT(original.registryAccess()));
            ManaData mana = new ManaData();
            mana.deserializeNBT(replacement.registryAccess(), original.getData(ManaData.DATA).serializeNBT(original.registryAccess()));
            WorldAbilityData worldAbilities = new WorldAbilityData();
            worldAbilities.deserializeNBT(replacement.registryAccess(), original.getData(WorldAbilityData.DATA).serializeNBT(original.registryAccess()));
            StatsTracker stats = new StatsTracker();
            stats.deserializeNBT(replacement.registryAccess(), original.getData(StatsTracker.DATA).serializeNBT(original.registryAccess()));
            SoulShieldData soulShield = new SoulShieldData();
            soulShield.deserializeNBT(replacement.registryAccess(), original.getData(SoulShieldData.DATA).serializeNBT(original.registryAccess()));
            JourneyData journey = new JourneyData();
            journey.deserializeNBT(replacement.registryAccess(), original.getData(JourneyData.DATA).serializeNBT(original.registryAccess()));
            ContainmentEscrowData containment = new ContainmentEscrowData();
            containment.deserializeNBT(replacement.registryAccess(), original.getData(ContainmentEscrowData.DATA).serializeNBT(original.registryAccess()));
            YearsAmberBox amber = new YearsAmberBox();
            amber.deserializeNBT(replacement.registryAccess(), original.getData(YearsAmberBox.DATA).serializeNBT(original.registryAccess()));
            CosmicSleeveBox sleeve = new CosmicSleeveBox();
            sleeve.deserializeNBT(replacement.registryAccess(), original.getData(CosmicSleeveBox.DATA).serializeNBT(original.registryAccess()));
            SoulHomecomingBox homecoming = new SoulHomecomingBox();
            homecoming.deserializeNBT(replacement.registryAccess(),
                    original.getData(SoulHomecomingBox.Registration.DATA).serializeNBT(original.registryAccess()));
            // These assignments start only after all thirteen deserializations have succeeded, so
            // a failure while loading any attachment leaves the replacement's attachments as they
            // were. A failure partway through this block can leave some attachments set and others
            // not.
            replacement.setData(AbilityData.DATA, abilities);
            replacement.setData(SpellData.DATA, spells);
            replacement.setData(IdentityData.DATA, identity);
            replacement.setData(KeepsakeData.DATA, keepsake);
            replacement.setData(ManaData.DATA, mana);
            replacement.setData(WorldAbilityData.DATA, worldAbilities);
            replacement.setData(StatsTracker.DATA, stats);
            replacement.setData(SoulShieldData.DATA, soulShield);
            replacement.setData(JourneyData.DATA, journey);
            replacement.setData(ContainmentEscrowData.DATA, containment);
            replacement.setData(YearsAmberBox.DATA, amber);
            replacement.setData(CosmicSleeveBox.DATA, sleeve);
            replacement.setData(SoulHomecomingBox.Registration.DATA, homecoming);
            // The credential is copied after every attachment is in place. If this call throws,
            // the attachments already set stay on the replacement while both players are rejected.
            BenefitPlayerFile.cloneCredential(original, replacement);
        } catch (RuntimeException error) {
            // Both players are reported to the guard before the same exception is rethrown, so
            // callers still see the original failure. Checked exceptions are not caught here.
            PlayerFormatGuard.reject(original, error);
            PlayerFormatGuard.reject(replacement, error);
            throw error;
        }
    }
}
