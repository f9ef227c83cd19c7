/*
 * Builds the first-party identity list in a fixed order: warrior, miner, scholar, farmer, rancher,
 * fisher, tourist and merchant, then chef when Kaleidoscope Cookery is loaded, and mage last. That
 * gives 9 or 10 entries. Each identity pairs an icon item and name/description translation keys
 * with one XP bonus and one journal passive. The xp and passive helpers keep the common shapes
 * short, and config values are passed as method references so they are read when used. Only mage
 * uses its own passive settings.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;
import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityXpSource;
import com.dalbenia.edenpower.impl.server.compat.KaleidoscopeCookeryCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.world.item.Items;

/** First-party identity definitions; the chef identity requires the Kaleidoscope Cookery integration. */
final class IdentityDefinitions {
    private IdentityDefinitions() {}

    static List<Identity> buildAll() {
        // Wrapping List.of in an ArrayList makes the list growable, so chef and mage can be
        // appended.
        List<Identity> identities = new ArrayList<>(List.of(
                new Identity("warrior", Items.IRON_SWORD,
                        "identity.eden_power.warrior.name",
                        "identity.eden_power.warrior.description",
                        List.of(xp(IdentityXpSource.MONSTER_KILL, Config.WARRIOR_BONUS_XP::get)),
                        passive("warrior_battle",
                                IdentityJournalSource.MONSTER_KILL,
                                Config.WARRIOR_JOURNAL_STEP::get)),
                new Identity("miner", Items.IRON_PICKAXE,
                        "identity.eden_power.miner.name",
                        "identity.eden_power.miner.description",
                        List.of(xp(IdentityXpSource.ORE_MINE, Config.MINER_BONUS_XP::get)),
                        passive("miner_ore",
                                IdentityJournalSource.ORE_MINE,
                                Config.MINER_JOURNAL_STEP::get)),
                new Identity("scholar", Items.CRAFTING_TABLE,
                        "identity.eden_power.scholar.name",
                        "identity.eden_power.scholar.description",
                        List.of(xp(IdentityXpSource.CRAFT, Config.SCHOLAR_BONUS_XP::get)),
                        passive("scholar_craft",
                                IdentityJournalSource.CRAFT,
                                Config.SCHOLAR_JOURNAL_STEP::get)),
                new Identity("farmer", Items.IRON_HOE,
                        "identity.eden_power.farmer.name",
                        "identity.eden_power.farmer.description",
                        List.of(xp(IdentityXpSource.HARVEST, Config.FARMER_BONUS_XP::get)),
                        passive("farmer_crop",
                                IdentityJournalSource.HARVEST,
                                Config.FARMER_JOURNAL_STEP::get)),
                new Identity("rancher", Items.LEAD,
                        "identity.eden_power.rancher.name",
                        "identity.eden_power.rancher.description",
                        List.of(xp(IdentityXpSource.BREED, Config.RANCHER_BONUS_XP::get)),
                        passive("rancher_breed",
                                IdentityJournalSource.BREED,
                                Config.RANCHER_JOURNAL_STEP::get)),
                new Identity("fisher", Items.FISHING_ROD,
                        "identity.eden_power.fisher.name",
                        "identity.eden_power.fisher.description",
                        List.of(xp(IdentityXpSource.FISH, Config.FISHER_BONUS_XP::get)),
                        passive("fisher_catch",
                                IdentityJournalSource.FISH,
                                Config.FISHER_JOURNAL_STEP::get)),
                new Identity("tourist", Items.CHEST,
                        "identity.eden_power.tourist.name",
                        "identity.eden_power.tourist.description",
                        List.of(xp(IdentityXpSource.LOOT_CHEST, Config.TOURIST_BONUS_XP::get)),
                        passive("tourist_biome",
                                IdentityJournalSource.BIOME,
                                Config.TOURIST_JOURNAL_STEP::get)),
                new Identity("merchant", Items.EMERALD,
                        "identity.eden_power.merchant.name",
                        "identity.eden_power.merchant.description",
                        List.of(xp(IdentityXpSource.TRADE, Config.MERCHANT_BONUS_XP::get)),
                        passive("merchant_trade",
                                IdentityJournalSource.TRADE,
                                Config.MERCHANT_JOURNAL_STEP::get))));
        // Chef is appended before mage, so mage stays last whether or not chef is present.
        if (KaleidoscopeCookeryCompat.isLoaded()) {
            identities.add(new Identity("chef", Items.COOKED_BEEF,
                    "identity.eden_power.chef.name",
                    "identity.eden_power.chef.description",
                    List.of(xp(IdentityXpSource.COOK, Config.CHEF_BONUS_XP::get)),
                    passive("chef_cook",
                            IdentityJournalSource.COOK,
                            Config.CHEF_JOURNAL_STEP::get)));
        }
        // Mage builds its passive directly because it needs MAGE_JOURNAL_BONUS_MAX and
        // spells-per-entry in place of the shared bonus max and the fixed entry step of 1. Its
        // keys still follow the passive prefix pattern.
        identities.add(new Identity("mage", Items.ENCHANTED_BOOK,
                "identity.eden_power.mage.name",
                "identity.eden_power.mage.description",
                List.of(xp(IdentityXpSource.MANA, Config.MAGE_BONUS_XP::get)),
                new IdentityPassive("mage_spell",
                        IdentityJournalSource.SPELL,
                        "identity.eden_power.passive.mage_spell.name",
                        "identity.eden_power.passive.mage_spell.desc",
                        Config.MAGE_JOURNAL_STEP::get,
                        Config.MAGE_JOURNAL_BONUS_MAX::get,
                        Config.IDENTITY_JOURNAL_DISCOVERY_XP::get,
                        Config.MAGE_JOURNAL_SPELLS_PER_ENTRY::get)));
        // Returns an unmodifiable copy, so callers cannot add to or reorder the built list.
        return List.copyOf(identities);
    }

    /**
     * Wraps one XP source with its configured amount.
     */
    private static IdentityBonus xp(IdentityXpSource source, IntSupplier amount) {
        return new IdentityBonus(source, amount);
    }

    private static IdentityPassive passive(String journalId,
                                           IdentityJournalSource source,
                                           IntSupplier step) {
        // The shorter overload fixes the entry step at 1.
        return passive(journalId, source, step, () -> 1);
    }

    private static IdentityPassive passive(String journalId,
                                           IdentityJournalSource source,
                                           IntSupplier step,
                                           IntSupplier entryStep) {
        // Derives both translation keys from the journal id; "warrior_battle" gives
        // "identity.eden_power.passive.warrior_battle.name" and ".desc".
        String keyPrefix = "identity.eden_power.passive." + journalId;
        // Every passive built here shares the global journal bonus max and discovery XP; only the
        // step and entry step vary.
        return new IdentityPassive(journalId, source,
                keyPrefix + ".name", keyPrefix + ".desc", step,
                Config.IDENTITY_JOURNAL_BONUS_MAX::get,
                Config.IDENTITY_JOURNAL_DISCOVERY_XP::get,
                entryStep);
    }
}
