/*
 * Builds the set of journey nodes that cannot currently be completed from the skill catalog,
 * identity registry, active-skill registry and config, and turns it into JourneyRules. current
 * collects the directly unavailable nodes group by group and lets the Codex bridge add its own.
 * finish then closes the summary nodes that depend on them. Nothing is cached: each call re-reads
 * the registries and config.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.server.identity.IdentityProficiencies;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Evaluates only the Eden Power content that the current loaded definitions and config actually expose. */
public final class JourneyAvailability {
    private JourneyAvailability() {
    }

    public static JourneyRules current() {
        EnumSet<JourneyNode> off = EnumSet.noneOf(JourneyNode.class);
        SkillCatalog skills = SkillCatalog.get();
        // Abilities are catalog skills that are not registered active spells and have a maximum
        // level above zero; A05 closes when none exist.
        List<Skill> abilities = skills.getAllSkills().stream()
                .filter(skill -> !ActiveSkillRegistry.contains(skill.getID()) && skill.getMaximumLevel() > 0)
                .toList();

        // Both SP limits must be non-zero: MAX_SP 100 with MAX_SP_GAIN 0 still closes A03.
        boolean exchange = Config.MAX_SP.get() != 0 && Config.MAX_SP_GAIN.get() != 0;
        boolean purchase = Config.PURCHASE_SYSTEM.get()
                && abilities.stream().anyMatch(skill -> skill.isPurchasable() && !skill.getPrices().isEmpty());
        // Refund counts only a refundable ability with a non-empty price list and ignores
        // PURCHASE_SYSTEM; A06 picks up that setting through purchase.
        boolean refund = abilities.stream().anyMatch(skill -> skill.isRefundable() && !skill.getPrices().isEmpty());
        if (!exchange) off.add(JourneyNode.A03);
        if (!purchase) off.add(JourneyNode.A04);
        if (!purchase || !refund) off.add(JourneyNode.A06);
        if (abilities.isEmpty()) off.add(JourneyNode.A05);

        boolean income = false;
        boolean journal = false;
        boolean proficiency = false;
        boolean wisdom = false;
        // Each flag is ORed over all identities, so a node stays open if any single identity
        // supports it.
        for (Identity identity : IdentityRegistry.getAll()) {
            IdentityPassive passive = identity.getPassive();
            journal |= passive != null;
            // Income needs a bonus with extra XP, or a passive with a positive maximum bonus; with
            // an empty bonus list anyMatch is false even when the passive qualifies.
            boolean earnsIncome = identity.getBonuses().stream()
                    .anyMatch(bonus -> bonus.extraXp() > 0 || passive != null && passive.maxBonusValue() > 0);
            // Training also needs a positive proficiency gain percent. Wisdom needs training plus
            // a passive with a positive maximum bonus, and B05 further needs a positive per-level
            // light percent in config.
            boolean trains = IdentityProficiencies.gainPercent(identity.getId()) > 0
                    && (earnsIncome || passive != null && passive.discoveryXpValue() > 0);
            income |= earnsIncome;
            proficiency |= trains;
            wisdom |= trains && passive != null && passive.maxBonusValue() > 0;
        }
        // With no identities the loop never runs, so every flag stays false and B01, B02, B04 and
        // B05 close as well; A02 and B03 close only here.
        if (IdentityRegistry.getAll().isEmpty()) off.addAll(Set.of(JourneyNode.A02, JourneyNode.B03));
        if (!income) off.add(JourneyNode.B01);
        if (!journal) off.add(JourneyNode.B02);
        if (!proficiency) off.add(JourneyNode.B04);
        if (!wisdom || Config.IDENTITY_WISDOM_LIGHT_PERCENT_PER_LEVEL.get() <= 0) off.add(JourneyNode.B05);

        int spells = 0;
        boolean training = false;
        boolean paidCast = false;
        for (ActiveSkill definition : ActiveSkillRegistry.all()) {
            Skill skill = skills.getSkill(definition.id());
            // A spell that is missing from the catalog or has a maximum level below 1 is skipped
            // and counts toward nothing.
            if (skill == null || skill.getMaximumLevel() < 1) continue;
            spells++;
            training |= skill.getMaximumLevel() >= 2;
            // Stops at the first finite positive initial cost. Once paidCast is true, the loops of
            // later spells do not run; a NaN or infinite cost never counts.
            for (int level = 1; level <= skill.getMaximumLevel() && !paidCast; level++) {
                float cost = definition.initialManaCost(level);
                paidCast = Float.isFinite(cost) && cost > 0F;
            }
        }
        // One usable spell opens C01 to C04, C07 needs at least two, and C05 and G04 need a spell
        // whose maximum level is at least 2.
        if (spells == 0) off.addAll(Set.of(JourneyNode.C01, JourneyNode.C02, JourneyNode.C03, JourneyNode.C04));
        if (spells < 2) off.add(JourneyNode.C07);
        if (!training) off.addAll(Set.of(JourneyNode.C05, JourneyNode.G04));
        if (!paidCast) off.add(JourneyNode.C06);

        // Adds to off in place; with no port installed this closes D01 to D08.
        JourneyCodexBridge.availability(off);

        // Each call closes its nodes when the skill is missing or its maximum level is below the
        // minimum: green_thumb capped at 5 closes E08.
        disableSkill(off, "chain_mining", 1, JourneyNode.E01);
        disableSkill(off, "years_amber", 1, JourneyNode.E02, JourneyNode.E03);
        disableSkill(off, "cosmic_sleeve", 1, JourneyNode.E04, JourneyNode.E05);
        disableSkill(off, "smelting_speed", 1, JourneyNode.E06, JourneyNode.E07);
        disableSkill(off, "green_thumb", 6, JourneyNode.E08);
        // E09 stays open if any one of these three skills is loaded.
        if (!loaded("skyward_steps", 1) && !loaded("wall_walk", 1) && !loaded("wave_stride", 1)) off.add(JourneyNode.E09);
        disableSkill(off, "keepsake", 1, JourneyNode.F01, JourneyNode.F02);
        // soul_homecoming gates nodes at three depths: a maximum level of 3 keeps F03, F04 and F07
        // open but closes F05.
        disableSkill(off, "soul_homecoming", 2, JourneyNode.F03, JourneyNode.F04);
        disableSkill(off, "soul_homecoming", 4, JourneyNode.F05);
        disableSkill(off, "soul_homecoming", 1, JourneyNode.F07);
        if (!Config.DEATH_CRYSTAL_ENABLED.get()) off.add(JourneyNode.F06);

        // The basic flag holds only when both exchange and purchase are available.
        return finish(off, exchange && purchase);
    }

    /**
     * Copies into a fresh EnumSet, so the caller's set is not changed. Order matters: G01 reads
     * A07, and G02 and G03 read G01, so each derived node is added before it is read.
     */
    static JourneyRules finish(Set<JourneyNode> unavailable, boolean basic) {
        EnumSet<JourneyNode> off = EnumSet.noneOf(JourneyNode.class);
        off.addAll(unavailable);
        // A07 closes when the basic flag is false or any of A01 to A06 is closed.
        if (!basic || Set.of(JourneyNode.A01, JourneyNode.A02, JourneyNode.A03, JourneyNode.A04, JourneyNode.A05, JourneyNode.A06).stream().anyMatch(off::contains)) {
            off.add(JourneyNode.A07);
        }

        // G01 closes if A07 or B03 is closed, or if B01 and B02 are both closed.
        if (off.contains(JourneyNode.A07) || off.contains(JourneyNode.B03)
                || off.contains(JourneyNode.B01) && off.contains(JourneyNode.B02)) off.add(JourneyNode.G01);
        if (Set.of(JourneyNode.C01, JourneyNode.C02, JourneyNode.C03, JourneyNode.C04, JourneyNode.C05, JourneyNode.C06)
                .stream().anyMatch(off::contains)) off.add(JourneyNode.C08);
        if (Set.of(JourneyNode.D01, JourneyNode.D02, JourneyNode.D03, JourneyNode.D04, JourneyNode.D05, JourneyNode.D06, JourneyNode.D07)
                .stream().anyMatch(off::contains)) off.add(JourneyNode.D08);
        // E10 needs at least two of these six nodes open: with only E01 open the count is 1 and
        // E10 closes.
        if (Set.of(JourneyNode.E01, JourneyNode.E03, JourneyNode.E05, JourneyNode.E07, JourneyNode.E08, JourneyNode.E09)
                .stream().filter(node -> !off.contains(node)).count() < 2L) off.add(JourneyNode.E10);
        // G02 and G03 close when G01 is closed or when every node in JourneyRules.DIRECTIONS is
        // closed.
        if (off.contains(JourneyNode.G01) || JourneyRules.DIRECTIONS.stream().allMatch(off::contains)) {
            off.addAll(Set.of(JourneyNode.G02, JourneyNode.G03));
        }
        return JourneyRules.excluding(off);
    }

    private static boolean loaded(String id, int minimum) {
        Skill skill = SkillCatalog.get().getSkill(id);
        return skill != null && skill.getMaximumLevel() >= minimum;
    }

    private static void disableSkill(Set<JourneyNode> off, String id, int minimum, JourneyNode... nodes) {
        if (!loaded(id, minimum)) for (JourneyNode node : nodes) off.add(node);
    }
}
