/*
 * Lets Codex-side code plug journey hooks in through a single Port, while journey code calls the
 * static forwarders whether or not one exists. Until install runs, every call goes to ABSENT,
 * which closes all D nodes, ignores progress events and answers false to the record and page
 * queries. install can succeed once per process; port and installed are volatile, so other threads
 * see the swap without locking.
 */
package com.dalbenia.edenpower.impl.journey;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Optional bridge to Codex journey rules; until a port is installed, the Codex nodes are unavailable. */
public final class JourneyCodexBridge {
    /**
     * The availability callback adds nodes to the set it is given rather than returning a new one;
     * the other callbacks report progress events or answer yes/no queries.
     */
    public interface Port {
        void availability(Set<JourneyNode> unavailable);

        void check(ServerPlayer player, JourneyProgress progress);

        void changed(ServerPlayer player, ResourceLocation type, JourneyProgress progress);

        void toggled(ServerPlayer player, ResourceLocation type, ResourceLocation perk, JourneyProgress progress);

        boolean captureRecord(ResourceLocation type, CompoundTag tag, UUID playerId);

        boolean pageShown(ServerPlayer player, ResourceLocation type);
    }

    private static final Port ABSENT = new Port() {
        @Override
        public void availability(Set<JourneyNode> unavailable) {
            // Adds D08 directly as well, although finish would also derive it from D01 to D07.
            unavailable.addAll(Set.of(
                    JourneyNode.D01, JourneyNode.D02, JourneyNode.D03, JourneyNode.D04,
                    JourneyNode.D05, JourneyNode.D06, JourneyNode.D07, JourneyNode.D08));
        }

        @Override
        public void check(ServerPlayer player, JourneyProgress progress) {
        }

        @Override
        public void changed(ServerPlayer player, ResourceLocation type, JourneyProgress progress) {
        }

        @Override
        public void toggled(ServerPlayer player, ResourceLocation type, ResourceLocation perk, JourneyProgress progress) {
        }

        @Override
        public boolean captureRecord(ResourceLocation type, CompoundTag tag, UUID playerId) {
            return false;
        }

        @Override
        public boolean pageShown(ServerPlayer player, ResourceLocation type) {
            return false;
        }
    };
    private static volatile Port port = ABSENT;
    private static volatile boolean installed;

    /**
     * Synchronized so two concurrent calls cannot both pass the check. A second call throws
     * IllegalStateException. A null value makes requireNonNull throw before port or the flag
     * changes, which leaves the bridge uninstalled.
     */
    public static synchronized void install(Port value) {
        if (installed) throw new IllegalStateException("图鉴教学桥已冻结");
        port = Objects.requireNonNull(value);
        installed = true;
    }

    /**
     * Reports only whether a port was installed, not whether it closes any nodes.
     */
    public static boolean available() {
        return installed;
    }

    /**
     * Changes the caller's set in place; JourneyAvailability.current depends on that.
     */
    public static void availability(Set<JourneyNode> unavailable) {
        port.availability(unavailable);
    }

    public static void check(ServerPlayer player, JourneyProgress progress) {
        port.check(player, progress);
    }

    public static void changed(ServerPlayer player, ResourceLocation type, JourneyProgress progress) {
        port.changed(player, type, progress);
    }

    public static void toggled(ServerPlayer player, ResourceLocation type, ResourceLocation perk, JourneyProgress progress) {
        port.toggled(player, type, perk, progress);
    }

    public static boolean captureRecord(ResourceLocation type, CompoundTag tag, UUID playerId) {
        return port.captureRecord(type, tag, playerId);
    }

    public static boolean pageShown(ServerPlayer player, ResourceLocation type) {
        return port.pageShown(player, type);
    }

    private JourneyCodexBridge() {
    }
}
