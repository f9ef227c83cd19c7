/*
 * Records hits for one scythe cast: each target UUID takes dash damage at most once and only in
 * the damaging window, and the slash fires once between SLASH_TICK and DURATION.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PhantomScytheHits {
    private final Set<UUID> dashTargets = new HashSet<>();

    private boolean slashSpent;

    public boolean hasDashHit(UUID target) {
        return dashTargets.contains(target);
    }

    public boolean claimDash(UUID target, int age) {
        return PhantomScytheRules.damaging(age) && dashTargets.add(target);
    }

    public boolean beginSlash(int age) {
        if (slashSpent || age < PhantomScytheRules.SLASH_TICK
                || age >= PhantomScytheRules.DURATION) {
            return false;
        }
        slashSpent = true;
        return true;
    }
}
