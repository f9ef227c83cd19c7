/*
 * Tracks one cast through a fixed chain of phases: validated, reserved, executing, effect
 * accepted, authority committed and committed. Each step requires the phase immediately before it.
 * reject can end the cast only before the effect is accepted, and uncertain only from executing up
 * to authority committed. COMMITTED, REJECTED and UNCERTAIN are terminal, because every transition
 * method throws from them.
 */
package com.dalbenia.edenpower.spell;

/**
 * 一次成功施法的可追踪事务，确保效果检查先于任何扣费且扣费不会重复。
 */
public final class CastTransaction {
    public enum Phase { VALIDATED, RESERVED, EXECUTING, EFFECT_ACCEPTED, AUTHORITY_COMMITTED, COMMITTED, REJECTED, UNCERTAIN }
    private Phase phase = Phase.VALIDATED; private final float cost; private float paid;
    /**
     * Rejects NaN, infinite and negative costs, so the later comparison against cost in commit is
     * well defined.
     */
    public CastTransaction(float cost) { if (!Float.isFinite(cost) || cost < 0) throw new IllegalArgumentException("施法费用必须有限且非负"); this.cost = cost; }
    public Phase phase() { return phase; } public float cost() { return cost; } public float paid() { return paid; }
    public void reserve() { require(Phase.VALIDATED); phase = Phase.RESERVED; }
    public void execute() { require(Phase.RESERVED); phase = Phase.EXECUTING; }
    public void effectAccepted() { require(Phase.EXECUTING); phase = Phase.EFFECT_ACCEPTED; }
    public void authorityCommitted() { require(Phase.EFFECT_ACCEPTED); phase = Phase.AUTHORITY_COMMITTED; }
    public void commit(float actualPaid) {
        require(Phase.AUTHORITY_COMMITTED);
        // The amount paid may exceed the cost only by a 1.0E-4 tolerance. For example, a cost of 5
        // accepts about 5.0001 but rejects 5.01.
        if (!Float.isFinite(actualPaid) || actualPaid < 0 || actualPaid > cost + 1.0E-4f) throw new IllegalArgumentException("实际费用凭据非法");
        paid = actualPaid; phase = Phase.COMMITTED;
    }
    public void reject() {
        if (phase != Phase.VALIDATED && phase != Phase.RESERVED && phase != Phase.EXECUTING) throw new IllegalStateException("技能已接纳或权威状态已提交，不能退款");
        phase = Phase.REJECTED;
    }
    public void uncertain() {
        if (phase != Phase.EXECUTING && phase != Phase.EFFECT_ACCEPTED && phase != Phase.AUTHORITY_COMMITTED) throw new IllegalStateException("施法阶段不能标记为未知：" + phase);
        phase = Phase.UNCERTAIN;
    }
    private void require(Phase expected) { if (phase != expected) throw new IllegalStateException("施法阶段冲突：" + phase + " / " + expected); }
}
