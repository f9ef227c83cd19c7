/*
 * Keeps one static set of exclusion policies keyed by id: callers register predicates, and
 * automatic targeting asks that set whether a candidate is excluded for a given source.
 */
package com.dalbenia.edenpower.impl.combat.targeting;

import com.dalbenia.edenpower.combat.TargetPolicies;

import java.util.function.BiPredicate;

import net.minecraft.world.entity.LivingEntity;

/** Registry of exclusion policies for automatic targeting. */
public final class AutomaticTargeting {

    private static final TargetPolicies<LivingEntity> POLICIES = new TargetPolicies<>();
    private AutomaticTargeting() { }

    public static void register(final String id, final BiPredicate<LivingEntity, LivingEntity> excludes) {
        POLICIES.register(id, excludes);
    }

    /**
     * Passes source, then candidate, to the shared policies; true means the candidate is excluded.
     */
    public static boolean excludesAutomaticTarget(final LivingEntity source, final LivingEntity candidate) {
        return POLICIES.excludes(source, candidate);
    }

}
