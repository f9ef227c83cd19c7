/*
 * Holds one server's damage-tracking state. That includes shield candidates, data access, sync
 * scheduling and a stack of the phases currently executing. invoke pushes a phase and channel ID
 * around each callback, and checkOperation and checkPersisted read the top of that stack to refuse
 * re-entry from FILTER or STORE. tick drives shield draining, data maintenance every 100 ticks and
 * sync.
 */
package com.dalbenia.edenlib.impl.damage;

import com.dalbenia.edenlib.impl.network.DamageSyncScheduler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class DamageSession {

    enum Phase {
        FILTER,
        STORE,
        CALLBACK
    }

    public final UUID sessionId = UUID.randomUUID();
    final MinecraftServer server;
    final ShieldCandidates shields = new ShieldCandidates(this);
    final DamageDataAccess data;
    public final DamageSyncScheduler sync;
    /**
     * phases and phaseIds are pushed and popped together, so their tops always describe the same
     * invocation.
     */
    private final Deque<Phase> phases = new ArrayDeque<>();
    private final Deque<ResourceLocation> phaseIds = new ArrayDeque<>();
    /**
     * Channel IDs currently inside a record; enterRecord rejects a second entry for the same ID
     * until exitRecord runs.
     */
    private final Set<ResourceLocation> active = new HashSet<>();
    private boolean running = true;
    private long operation;
    private long maintenance;

    DamageSession(MinecraftServer server) {
        this.server = server;
        this.data = new DamageDataAccess(server);
        this.sync = new DamageSyncScheduler(this, server);
    }

    public boolean running() {
        return running;
    }

    long nextOperation() {
        // incrementExact throws instead of wrapping the counter into negative values.
        return operation = Math.incrementExact(operation);
    }

    void checkOperation(ResourceLocation id, String op) {
        if (phases.peek() == Phase.FILTER || phases.peek() == Phase.STORE) {
            throw new IllegalStateException("受伤通道 " + id + " / " + op + " 禁止从 " + phases.peek() + " 重入");
        }
    }

    void checkPersisted(ResourceLocation id) {
        // STORE may touch only the channel whose store is running, meaning the ID on top of
        // phaseIds; FILTER may touch none.
        if (phases.peek() == Phase.FILTER || phases.peek() == Phase.STORE && !id.equals(phaseIds.peek())) {
            throw new IllegalStateException("受伤通道 " + id + " 禁止在当前阶段直接访问内置存储");
        }
    }

    void enterRecord(ResourceLocation id) {
        checkOperation(id, "record");
        if (!active.add(id)) {
            throw new IllegalStateException("受伤通道递归记录：" + id);
        }
    }

    void exitRecord(ResourceLocation id) {
        active.remove(id);
    }

    <T> T invoke(ResourceLocation id, String operation, Phase phase, Supplier<T> action) {
        phases.push(phase);
        phaseIds.push(id);
        try {
            return action.get();
        } catch (RuntimeException failure) {
            throw new IllegalStateException("受伤通道 " + id + " / " + operation + " 失败", failure);
        } finally {
            phases.pop();
            phaseIds.pop();
        }
    }

    void tick() {
        if (!running) {
            return;
        }
        maintenance = Math.incrementExact(maintenance);
        shields.drain();
        // running is read again after draining, so a session stopped during the drain skips
        // maintenance and sync.
        if (!running) {
            return;
        }
        // Runs maintenance when the tick counter is a multiple of 100, for example on ticks 100
        // and 200.
        if (maintenance % 100L == 0L) {
            data.maintain();
        }
        sync.tick(maintenance);
    }

    void stop() {
        running = false;
        shields.clear();
        sync.clear();
    }
}
