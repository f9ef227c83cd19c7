/*
 * Collects cache-invalidation flags per owner and pet, then sends one payload per pair to online
 * owners on flush. Bit 1 marks an appearance change and bit 2 a roster change. Entries for owners
 * who are offline at flush time are discarded with the rest.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.SPetCacheInvalidationPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 按主人和宠物合并缓存失效通知，统一发给在线的主人。
 */
public final class PetCacheChanges {
    private record Key(UUID owner, UUID id) {
    }

    private static final Map<Key, Integer> PENDING = new HashMap<>();

    private PetCacheChanges() {
    }

    public static void changed(UUID owner, UUID id, boolean appearance, boolean roster) {
        // Flags are ORed, so an appearance change followed by a roster change for the same pair is
        // sent once with value 3.
        PENDING.merge(new Key(owner, id), (appearance ? 1 : 0) | (roster ? 2 : 0), (a, b) -> a | b);
    }

    public static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        PENDING.forEach((key, flags) -> {
            ServerPlayer player = server.getPlayerList().getPlayer(key.owner());
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new SPetCacheInvalidationPayload(
                        key.id(), (flags & 1) != 0, (flags & 2) != 0));
            }
        });
        // Cleared only after every entry has been sent or skipped.
        PENDING.clear();
    }

    public static void clear() {
        PENDING.clear();
    }
}
