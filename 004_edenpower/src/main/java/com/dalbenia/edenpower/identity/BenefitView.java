/*
 * Carries one session's benefit state in a form that can be sent or shown: cooldowns, enabled
 * identities, counters and the outcome of a request. Its constructor checks bounds and copies the
 * collections.
 */
package com.dalbenia.edenpower.identity;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record BenefitView(UUID session, long next, long revision, long generation, String identity, Map<String, Long> cooldowns, Set<String> enabled, long requestSequence, BenefitRequests.Result result, boolean accepted) {
    /**
     * The limits of 10 match the size of BenefitState.IDENTITIES. Every cooldown and enabled key
     * must be a known identity, and each tick count must stay within 0..COOLDOWN_TICKS.
     */
    public BenefitView { Objects.requireNonNull(session); Objects.requireNonNull(result); if(next<0||revision<0||generation<0||identity.length()>64||cooldowns.size()>10||enabled.size()>10) throw new IllegalArgumentException("福利投影越界"); cooldowns=Map.copyOf(cooldowns); enabled=Set.copyOf(enabled); cooldowns.forEach((id,left)->{BenefitState.requireIdentity(id); if(left<0||left>BenefitState.COOLDOWN_TICKS)throw new IllegalArgumentException("福利计时越界");}); enabled.forEach(BenefitState::requireIdentity); }
}
