package com.dalbenia.edenpower.impl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Other players' access requests for one owner's return rift.
 */
public final class SoulHomecomingRiftAccess {
    private final UUID owner;
    public enum State { PENDING, APPROVED, DENIED }
    public enum Result { APPROVED, DENIED, CLOSED, NOT_OWNER, MISSING, PROCESSED, INVALID }
    private record Request(String name, State state) {}
    /**
     * A random id per rift lets decisions aimed at an earlier rift from the same owner be refused
     * as CLOSED.
     */
    private final UUID instanceId = UUID.randomUUID();
    private final Map<UUID, Request> requests = new HashMap<>();
    private boolean closed;
    private boolean reminderSent;

    public SoulHomecomingRiftAccess(UUID owner) { this.owner = owner; }
    public UUID instanceId() { return instanceId; }
    public UUID owner() { return owner; }
    public State state(UUID applicant) { Request request = requests.get(applicant); return request == null ? null : request.state(); }
    public String name(UUID applicant) { Request request = requests.get(applicant); return request == null ? applicant.toString() : request.name(); }

    /// Each applicant may request once; later requests are rejected rather than replacing the first.
    public boolean request(UUID applicant, String name) {
        // The owner cannot request their own rift. A repeat or a request after closing is refused.
        if (closed || applicant == null || owner.equals(applicant) || requests.containsKey(applicant)) return false;
        requests.put(applicant, new Request(name, State.PENDING));
        return true;
    }

    /**
     * The reminder is handed out at most once per rift, and never after it closes.
     */
    public boolean takeReminder() {
        if (closed || reminderSent) return false;
        reminderSent = true;
        return true;
    }

    /// Both the executor and the claimed owner must match the owner, and the instance must match this rift.
    public Result decide(UUID executor, UUID claimedOwner, UUID instance, UUID applicant, String action) {
        // Ownership is checked first, so someone other than the owner learns nothing about whether
        // the rift is closed or a request exists.
        if (!(owner.equals(executor) && owner.equals(claimedOwner))) return Result.NOT_OWNER;
        if (closed || !instanceId.equals(instance)) return Result.CLOSED;
        if (!("allow".equals(action) || "deny".equals(action))) return Result.INVALID;
        Request request = requests.get(applicant);
        if (request == null) return Result.MISSING;
        // A decision is final. A second allow or deny for the same applicant returns PROCESSED.
        if (request.state() != State.PENDING) return Result.PROCESSED;
        boolean allow = "allow".equals(action);
        requests.put(applicant, new Request(request.name(), allow ? State.APPROVED : State.DENIED));
        return allow ? Result.APPROVED : Result.DENIED;
    }

    /// Closes the rift to further requests and discards the existing ones.
    public void close() { closed = true; requests.clear(); }
}
