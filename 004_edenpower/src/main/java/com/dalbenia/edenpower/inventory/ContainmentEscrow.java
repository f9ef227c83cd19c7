/*
 * Tracks one fee receipt per operation UUID as an immutable value: hold, commit, refund and
 * forgetConfirmed each return a new escrow, or this one when nothing changes, and the caller must
 * keep the returned instance. A receipt moves from HELD to COMMITTED or to REFUNDED once, and
 * after that it never changes state.
 */
package com.dalbenia.edenpower.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One settlement receipt per operation, preventing stale or duplicated fee
 * callbacks from charging or refunding a resource.
 */
public final class ContainmentEscrow {
    public enum State { HELD, COMMITTED, REFUNDED }
    public record Receipt(UUID operation, UUID record, State state) {
        public Receipt {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(record);
            Objects.requireNonNull(state);
        }
    }

    private final Map<UUID, Receipt> receipts;

    public static final int MAX_RECEIPTS = 4096;

    /**
     * Every change passes through here, so adding to an escrow that already holds 4096 receipts
     * throws, and duplicate operations are rejected.
     */
    public ContainmentEscrow(Collection<Receipt> source) {
        if (source.size() > MAX_RECEIPTS) throw new IllegalArgumentException("收容费用凭据预算已满");
        HashMap<UUID, Receipt> copy = new HashMap<>();
        for (Receipt receipt : source) {
            if (copy.putIfAbsent(receipt.operation(), receipt) != null) {
                throw new IllegalArgumentException("收容费用凭据重复");
            }
        }
        receipts = Map.copyOf(copy);
    }

    /**
     * Sorted by UUID so that the order does not depend on hash map iteration.
     */
    public List<Receipt> snapshot() {
        return receipts.values().stream().sorted(Comparator.comparing(Receipt::operation)).toList();
    }

    public Receipt receipt(UUID operation) { return receipts.get(operation); }

    /** Idempotent for the same operation/resource pair. */
    public ContainmentEscrow hold(UUID operation, UUID record) {
        // Repeating hold(op, A) returns this unchanged; hold(op, B) with a different record
        // throws, whatever the receipt's state.
        Receipt previous = receipts.get(operation);
        if (previous != null) {
            if (!previous.record().equals(record)) {
                throw new IllegalArgumentException("费用凭据指向另一资产");
            }
            return this;
        }
        ArrayList<Receipt> copy = new ArrayList<>(receipts.values());
        copy.add(new Receipt(operation, record, State.HELD));
        return new ContainmentEscrow(copy);
    }

    public ContainmentEscrow commit(UUID operation) {
        return transition(operation, State.COMMITTED);
    }

    public ContainmentEscrow refund(UUID operation) {
        return transition(operation, State.REFUNDED);
    }

    /**
     * Same-state calls are no-ops, so commit after commit returns this, while refund after commit
     * throws IllegalStateException; an operation that was never held throws NullPointerException.
     */
    private ContainmentEscrow transition(UUID operation, State next) {
        Receipt previous = Objects.requireNonNull(receipts.get(operation), "费用尚未托管");
        if (previous.state() == next) return this;
        if (previous.state() != State.HELD) throw new IllegalStateException("费用已结算，禁止重复扣款或退款");
        ArrayList<Receipt> copy = new ArrayList<>(receipts.values());
        copy.remove(previous);
        copy.add(new Receipt(operation, previous.record(), next));
        return new ContainmentEscrow(copy);
    }

    /**
     * Removes the receipts of the given operations; refuses while any of them
     * is still held.
     */
    public ContainmentEscrow forgetConfirmed(Set<UUID> operations) {
        // Operations without a receipt are ignored; one held receipt in the set refuses the whole
        // call before anything is removed.
        for (UUID operation : operations) {
            Receipt receipt = receipts.get(operation);
            if (receipt != null && receipt.state() == State.HELD) {
                throw new IllegalStateException("费用仍在托管，禁止回收凭据");
            }
        }
        return new ContainmentEscrow(receipts.values().stream()
            .filter(receipt -> !operations.contains(receipt.operation())).toList());
    }
}
