/*
 * Records which journey nodes are completed, along with partial evidence toward nodes that need a
 * sequence of events. Event methods such as toggle, spellCast, hold and keepsake collect evidence
 * and call complete() when a sequence finishes. complete() then clears that node's evidence, which
 * keeps the invariant Snapshot enforces. The break methods and levelLost discard evidence so a
 * sequence must start over. summarize() derives summary nodes from other completed nodes using
 * JourneyRules. snapshot() and restore() round-trip the whole state through the validated Snapshot
 * record.
 */
package com.dalbenia.edenpower.journey;

import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyRules;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Completed journey nodes and the partial evidence toward sequence-based nodes. */
public final class JourneyState {
    /**
     * Immutable saved state. The constructor copies every set, so a snapshot never shares the live
     * sets.
     */
    public record Snapshot(Set<JourneyNode> completed, Set<String> disabledAbilities, boolean refunded,
            Set<String> heldSpecies, Set<String> unmarkedSlots, Set<String> castSpells, Set<String> paidSpells,
            Set<String> recoveredSpells) {
        public Snapshot {
            completed = Set.copyOf(completed);
            disabledAbilities = ids(disabledAbilities, 512);
            heldSpecies = ids(heldSpecies, 512);
            unmarkedSlots = ids(unmarkedSlots, 128);
            // A cap of 1 holds because a second distinct cast completes C07, which clears this
            // set, so at most one id can ever be stored.
            castSpells = ids(castSpells, 1);
            // The other caps match the size guards in the event methods: 512 for abilities and
            // species, 128 for slots and spells.
            paidSpells = ids(paidSpells, 128);
            recoveredSpells = ids(recoveredSpells, 128);
            // Recovered spells must be a subset of the paid spells.
            if (!paidSpells.containsAll(recoveredSpells))
                throw new IllegalArgumentException("教学回蓝缺少扣蓝凭据");
            // A completed node must not keep leftover evidence for its sequence.
            if ((completed.contains(JourneyNode.A05) && !disabledAbilities.isEmpty())
                    || (completed.contains(JourneyNode.A06) && refunded)
                    || (completed.contains(JourneyNode.D03) && !heldSpecies.isEmpty())
                    || (completed.contains(JourneyNode.F02) && !unmarkedSlots.isEmpty())
                    || (completed.contains(JourneyNode.C07) && !castSpells.isEmpty())
                    || (completed.contains(JourneyNode.C06)
                    && (!paidSpells.isEmpty() || !recoveredSpells.isEmpty())))
                throw new IllegalArgumentException("教学完成节点与未完成证据冲突");
        }
        /**
         * Set.copyOf rejects null elements; each id must also pass validId.
         */
        private static Set<String> ids(Set<String> values, int limit) {
            values = Set.copyOf(values);
            if (values.size() > limit || values.stream().anyMatch(id -> !validId(id)))
                throw new IllegalArgumentException("教学证据非法或超出预算");
            return values;
        }
    }
    private final EnumSet<JourneyNode> completed = EnumSet.noneOf(JourneyNode.class);
    private final Set<String> disabledAbilities = new HashSet<>(), heldSpecies = new HashSet<>(),
            unmarkedSlots = new HashSet<>(), castSpells = new HashSet<>(),
            paidSpells = new HashSet<>(), recoveredSpells = new HashSet<>();
    private final Predicate<String> validSlot;
    private boolean refunded;
    public JourneyState(Predicate<String> validSlot) { this.validSlot = Objects.requireNonNull(validSlot); }
    public boolean has(JourneyNode node) { return completed.contains(node); }
    public Set<JourneyNode> completed() { return Set.copyOf(completed); }
    /**
     * Evidence is cleared even when the node was already completed, so the Snapshot consistency
     * check keeps holding.
     */
    public boolean complete(JourneyNode node) {
        boolean added = completed.add(node);
        // Completing a sequence node drops the evidence collected for it.
        if (node == JourneyNode.A05) disabledAbilities.clear();
        if (node == JourneyNode.A06) refunded = false;
        if (node == JourneyNode.D03) heldSpecies.clear();
        if (node == JourneyNode.F02) unmarkedSlots.clear();
        if (node == JourneyNode.C07) castSpells.clear();
        if (node == JourneyNode.C06) { paidSpells.clear(); recoveredSpells.clear(); }
        return added;
    }

    // A05: disable an ability, then enable it again.
    public void toggle(String id, boolean enabled) {
        // Enabling an ability that was never recorded as disabled does nothing. Disables beyond
        // 512 ids are dropped.
        if (has(JourneyNode.A05) || !validId(id)) return;
        if (!enabled) {
            if (disabledAbilities.size() < 512) disabledAbilities.add(id);
        } else if (disabledAbilities.remove(id)) complete(JourneyNode.A05);
    }
    /**
     * An ability that loses its level no longer counts, so enabling it later will not complete
     * A05.
     */
    public void levelLost(String id) { disabledAbilities.remove(id); }
    /**
     * The flag is set only while A06 is open, which matches the Snapshot rule against a refund on
     * a completed A06.
     */
    public void refund() { if (!has(JourneyNode.A06)) refunded = true; }

    // A04 on any purchase; A06 when the purchase follows a refund.
    public void purchase() {
        complete(JourneyNode.A04);
        // complete(A06) also resets refunded, so one refund completes A06 at most once.
        if (refunded) complete(JourneyNode.A06);
    }

    // C04 on any cast; C07 after casting two distinct spells; C06 when a spell is paid for, mana
    // recovers naturally, and the same spell is paid for again.
    public void spellCast(String id, float paidMana) {
        // Example: cast "x" paying 5 records x as paid; naturalMana(1) marks x recovered; casting
        // "x" again with a positive cost completes C06. A cast that costs 0 or NaN still counts
        // toward C04 and C07 but leaves the C06 evidence unchanged.
        if (!validId(id)) return;
        complete(JourneyNode.C04);
        if (!has(JourneyNode.C07)) {
            castSpells.add(id);
            if (castSpells.size() >= 2) complete(JourneyNode.C07);
        }
        if (has(JourneyNode.C06)) return;
        if (!Float.isFinite(paidMana) || paidMana <= 0) return;
        if (recoveredSpells.contains(id)) complete(JourneyNode.C06);
        else if (paidSpells.size() < 128) paidSpells.add(id);
    }
    public void naturalMana(float increase) {
        if (has(JourneyNode.C06) || !Float.isFinite(increase) || increase <= 0) return;
        // Only spells paid before this recovery become recovered; spells paid later must wait for
        // another recovery.
        recoveredSpells.addAll(paidSpells);
    }
    // Resets the paid/recovered sequence toward C06.
    public void breakManaSequence() { paidSpells.clear(); recoveredSpells.clear(); }
    // C05 when an already learned spell is practised; G04 when practice raises it to level 2 or above.
    public void spellPractice(int oldLevel, int newLevel) {
        // Level 0 means not yet learned and is ignored. A drop, such as 3 to 2, is ignored too. 1
        // to 1 completes only C05, while 1 to 2 also completes G04.
        if (oldLevel < 1 || newLevel < oldLevel) return;
        complete(JourneyNode.C05);
        if (newLevel > oldLevel && newLevel >= 2) complete(JourneyNode.G04);
    }

    // D03: hold a species, then release it.
    public void hold(String species, boolean enabled) {
        // Releasing a species that was never held does nothing. Holds beyond 512 species are
        // dropped.
        if (has(JourneyNode.D03) || !validId(species)) return;
        if (enabled) {
            if (heldSpecies.size() < 512) heldSpecies.add(species);
        } else if (heldSpecies.remove(species)) complete(JourneyNode.D03);
    }
    public void breakHoldSequence() { heldSpecies.clear(); }
    public void keepsake(String slot, boolean marked, boolean filled) {
        // Only slots accepted by validSlot count as evidence.
        if (!validSlot.test(slot)) return;
        // F01 completes on any marked, filled valid slot, even after F02 is done.
        if (marked && filled) complete(JourneyNode.F01);
        if (has(JourneyNode.F02)) return;
        if (!marked) {
            if (unmarkedSlots.size() < 128) unmarkedSlots.add(slot);
        } else if (unmarkedSlots.remove(slot) && filled)
            complete(JourneyNode.F02);
    }
    public void breakKeepsakeSequence() { unmarkedSlots.clear(); }

    /** Completes the summary nodes whose prerequisites are met; call again after each change. */
    public void summarize(JourneyRules rules) {
        // A07 is checked before G01, which needs it, so both can complete in one call.
        if (rules.available(JourneyNode.A07) && hasAll(JourneyNode.A01, JourneyNode.A02,
                JourneyNode.A03, JourneyNode.A04, JourneyNode.A05, JourneyNode.A06)) complete(JourneyNode.A07);
        if (rules.available(JourneyNode.G01) && hasAll(JourneyNode.A07, JourneyNode.B03)
                && (has(JourneyNode.B01) || has(JourneyNode.B02))) complete(JourneyNode.G01);
        if (rules.available(JourneyNode.C08) && hasAll(JourneyNode.C01, JourneyNode.C02, JourneyNode.C03,
                JourneyNode.C04, JourneyNode.C05, JourneyNode.C06)) complete(JourneyNode.C08);
        if (rules.available(JourneyNode.D08) && hasAll(JourneyNode.D01, JourneyNode.D02,
                JourneyNode.D03, JourneyNode.D04, JourneyNode.D05, JourneyNode.D06, JourneyNode.D07))
            complete(JourneyNode.D08);
        int conveniences = 0;
        for (JourneyNode node : new JourneyNode[] {JourneyNode.E01, JourneyNode.E03, JourneyNode.E05,
                JourneyNode.E07, JourneyNode.E08, JourneyNode.E09}) if (has(node)) conveniences++;
        // Needs at least two of the six listed convenience nodes.
        if (rules.available(JourneyNode.E10) && conveniences >= 2) complete(JourneyNode.E10);
        // G02 and G03 are evaluated only after G01 and when rules supply directions. Example: with
        // 2 directions completed and rules.required(G02) returning 2, G02 completes.
        if (!has(JourneyNode.G01)) return;
        Set<JourneyNode> directions = rules.directions();
        if (directions.isEmpty()) return;
        int finished = 0;
        for (JourneyNode direction : directions) if (has(direction)) finished++;
        for (JourneyNode summary : new JourneyNode[] {JourneyNode.G02, JourneyNode.G03}) {
            if (rules.available(summary) && finished >= rules.required(summary)) complete(summary);
        }
    }
    private boolean hasAll(JourneyNode... nodes) {
        for (JourneyNode node : nodes) if (!has(node)) return false;
        return true;
    }

    /**
     * Accepts non-null, non-blank ids of at most 256 characters.
     */
    private static boolean validId(String id) { return id != null && !id.isBlank() && id.length() <= 256; }
    public Snapshot snapshot() {
        return new Snapshot(completed, disabledAbilities, refunded, heldSpecies, unmarkedSlots, castSpells,
                paidSpells, recoveredSpells);
    }
    /**
     * All checks run before any field changes, so a rejected snapshot leaves the current state
     * untouched.
     */
    public void restore(Snapshot next) {
        Objects.requireNonNull(next);
        if (next.unmarkedSlots().stream().anyMatch(slot -> !validSlot.test(slot)))
            throw new IllegalArgumentException("教学槽位非法");
        completed.clear(); completed.addAll(next.completed()); refunded = next.refunded();
        replace(disabledAbilities, next.disabledAbilities()); replace(heldSpecies, next.heldSpecies());
        replace(unmarkedSlots, next.unmarkedSlots()); replace(castSpells, next.castSpells());
        replace(paidSpells, next.paidSpells()); replace(recoveredSpells, next.recoveredSpells());
    }
    private static void replace(Set<String> into, Set<String> from) { into.clear(); into.addAll(from); }
}
