/*
 * Chooses how to recover a benefit delivery by comparing the stored state snapshot with a
 * credential and a slot comparison result. The credential holds an applied sequence and a payload
 * digest. Any combination that does not match one of the consistent cases leads to quarantine.
 */
package com.dalbenia.edenpower.identity;

import java.util.Objects;

/** 根据福利状态、原版凭据和槽位比对结果决定恢复动作。 */
public final class BenefitRecovery {
    private BenefitRecovery() {}

    public enum Action {
        INITIALIZE,
        READY,
        APPLY_PREPARED,
        CONFIRM_PREPARED,
        QUARANTINE
    }
    public enum Slots { BEFORE, AFTER, MISMATCH }

    /**
     * Sequence 0 requires an empty digest, as in initial(). Any positive sequence needs exactly 64
     * lowercase hex characters, and negative sequences are rejected.
     */
    public record Credential(long appliedSequence, String payloadDigest) {
        public Credential {
            if (appliedSequence < 0 || payloadDigest == null || (appliedSequence == 0
                    ? !payloadDigest.isEmpty() : !payloadDigest.matches("[0-9a-f]{64}"))) {
                throw new IllegalArgumentException("福利原版凭据非法");
            }
        }
        public static Credential initial() { return new Credential(0, ""); }
    }

    /**
     * Example with deliveredThrough 4 and a pending receipt for sequence 5: a credential at 4 with
     * slots BEFORE gives APPLY_PREPARED. A credential at 5 with the pending digest and slots AFTER
     * gives CONFIRM_PREPARED. A credential at 4 with slots AFTER gives QUARANTINE. With no
     * credential, only a state that has never delivered and has nothing pending initializes.
     */
    public static Action decide(BenefitState.Snapshot state, Credential vanilla, Slots slots) {
        Objects.requireNonNull(state);
        Objects.requireNonNull(slots);
        BenefitState.Receipt pending = state.pending();
        if (vanilla == null) {
            return state.deliverySequence() == 0 && pending == null ? Action.INITIALIZE : Action.QUARANTINE;
        }
        if (pending == null) {
            return vanilla.appliedSequence() == state.deliveredThrough() ? Action.READY : Action.QUARANTINE;
        }
        if (vanilla.appliedSequence() == state.deliveredThrough() && slots == Slots.BEFORE) {
            return Action.APPLY_PREPARED;
        }
        if (vanilla.appliedSequence() == pending.sequence() && slots == Slots.AFTER
                && vanilla.payloadDigest().equals(pending.payloadDigest())) {
            return Action.CONFIRM_PREPARED;
        }
        return Action.QUARANTINE;
    }
}
