/*
 * Holds the one Output that server code uses to push codex data to clients and to read each
 * client's subscription and page token. install may succeed only once, and output() throws until
 * it has, so installation must happen before any player logs in or ticks send data. Batch
 * normalizes a delta's entries and level-ups and checks them against the wire budget whenever one
 * is built.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexProjectionRules;
import com.dalbenia.edenpower.codex.data.CodexProjectionWire;
import com.dalbenia.edenpower.codex.domain.ObservationProgress;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CodexSync {
    public interface Output {
        void snapshot(ServerPlayer player, Map<ResourceLocation, CodexEntry> entries);
        void delta(ServerPlayer player, Batch batch);
        void observationCooldowns(ServerPlayer player, Map<ResourceLocation, Integer> values);
        void observationProgress(ServerPlayer player, ObservationProgress progress);
        void configuration(ServerPlayer player, CodexClientConfigStore config);
        void containment(ServerPlayer player, CompoundTag state);
        boolean subscribed(ServerPlayer player, ResourceLocation creature);
        long pageToken(ServerPlayer player);
    }

    public record Batch(
            Map<ResourceLocation, CodexEntry> entries,
            List<ResourceLocation> levelUps
    ) {
        /**
         * The collections are replaced by their normalized forms first, so the budget check sees
         * the values that will actually be sent; an exception from either step means no Batch is
         * created.
         */
        public Batch {
            entries = CodexProjectionRules.entries(entries);
            levelUps = CodexProjectionRules.levelUps(levelUps);
            CodexProjectionWire.batchBudget(entries, levelUps);
        }
    }

    /**
     * Volatile so a value installed on one thread is seen by unsynchronized readers on other
     * threads.
     */
    private static volatile Output output;

    private CodexSync() {
    }

    /**
     * Synchronized so two concurrent installs cannot both see null; the second always throws.
     */
    public static synchronized void install(Output value) {
        Objects.requireNonNull(value);
        if (output != null) {
            throw new IllegalStateException("图鉴同步不能重复装配");
        }
        output = value;
    }

    public static Output output() {
        // Read once into a local so the null check and the return use the same value.
        Output current = output;
        if (current == null) {
            throw new IllegalStateException("图鉴同步尚未装配");
        }
        return current;
    }

}
