package com.dalbenia.edenpower.impl.server.data;

import com.dalbenia.edenpower.world.FurnaceLedger;
import com.dalbenia.edenpower.world.FurnacePublication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-anchored store behind furnace ownership.
 *
 * <p>Maps furnace keys to the UUID of the owning player. On disk the table is a flat
 * string-to-string compound.
 */
public class FurnaceOwnershipData extends SavedData {
    private static final String DATA_NAME = "eden_power_furnace_owners";
    private static final String KEY_OWNERS = "owners";

    private final FurnaceLedger owners = new FurnaceLedger();
    private FurnacePublication publication;
    private final Map<String, Object> bindings = new HashMap<>();
    private final Map<String, Float> progress = new HashMap<>();
    private final Map<UUID, Long> resyncs = new HashMap<>();

    /**
     * Always anchored to the overworld, so every dimension shares one table. A missing file yields
     * a new empty table.
     */
    public static FurnaceOwnershipData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FurnaceOwnershipData::new, FurnaceOwnershipData::load),
                DATA_NAME);
    }

    private static FurnaceOwnershipData load(CompoundTag tag, HolderLookup.Provider registries) {
        FurnaceOwnershipData data = new FurnaceOwnershipData();
        // A missing owners tag reads as an empty compound, so an empty save loads as an empty
        // table.
        CompoundTag entries = tag.getCompound(KEY_OWNERS);
        for (String key : entries.getAllKeys()) {
            try {
                // UUID.fromString throws IllegalArgumentException for a value that is not a UUID
                // string.
                data.owners.claim(key, UUID.fromString(entries.getString(key)));
            } catch (IllegalArgumentException ignored) {
                // Corrupt entry: drop it rather than reject the whole table.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag entries = new CompoundTag();
        owners.snapshot().forEach((key, uuid) -> entries.putString(key, uuid.toString()));
        tag.put(KEY_OWNERS, entries);
        return tag;
    }

    /** True when the furnace is claimed by a player other than {@code player}. */
    public boolean isOwnedByOther(String key, UUID player) {
        UUID owner = owners.owner(key);
        // An unclaimed furnace reports false, so any player may use it.
        return owner != null && !owner.equals(player);
    }

    /**
     * Claims the furnace for {@code player}, or reports failure when it is held by another player.
     * Claiming for the holder is an idempotent no-op; the dirty flag is set on mutation only.
     */
    public boolean claim(String key, UUID player) {
        UUID owner = owners.owner(key);
        if (owner != null && !owner.equals(player)) {
            return false;
        }
        // The player must be non-null. A missing owner compares unequal and is stored. Re-claiming
        // by the current holder writes nothing.
        if (!player.equals(owner)) {
            owners.claim(key, player);
            changed(key, player);
        }
        return true;
    }

    /** Releases a claim held by {@code player}; claims another player holds are left in place. */
    public boolean release(String key, UUID player) {
        // Calling equals on the player covers a missing entry without a null check. The player
        // must be non-null.
        if (player.equals(owners.owner(key))) {
            owners.release(key, player);
            changed(key, null);
            return true;
        }
        return false;
    }

    /** Removes whatever claim exists for the furnace, regardless of its holder. */
    public void releaseAny(String key) {
        // Marks dirty only when an entry was actually removed.
        UUID owner = owners.owner(key);
        if (owner != null) {
            owners.release(key, owner);
            changed(key, null);
        }
    }

    /** An immutable copy of the full table. */
    public Map<String, UUID> snapshot() {
        return owners.snapshot();
    }

    public UUID owner(String key) {
        return owners.owner(key);
    }

    /** The player's furnaces in binding order. */
    public List<String> owned(UUID player) {
        return owners.owned(player);
    }

    /** Pages of binding changes for clients, starting from the table as it stands at the first call. */
    public FurnacePublication publication() {
        if (publication == null) publication = new FurnacePublication(owners.snapshot());
        return publication;
    }

    /** Token of the current binding, compared by identity: each claim gets a new one. Null when unbound. */
    public Object journeyBinding(String key) {
        return owners.owner(key) == null ? null : bindings.computeIfAbsent(key, ignored -> new Object());
    }

    /** Fraction of an extra tick carried over to the furnace's next player tick. */
    public float progress(String key) {
        return progress.getOrDefault(key, 0.0F);
    }

    public void progress(String key, float value) {
        progress.put(key, value);
    }

    /** At most one full resync per player per second of game time. */
    public boolean allowResync(UUID player, long now) {
        Long last = resyncs.get(player);
        if (last != null && now - last < 20L) return false;
        resyncs.put(player, now);
        return true;
    }

    /** Writes the table to disk as the server stops. */
    public static void close(MinecraftServer server) {
        if (server.overworld() != null) server.overworld().getDataStorage().save();
    }

    private void changed(String key, UUID owner) {
        bindings.remove(key);
        progress.remove(key);
        // A publication built later starts from the table that already holds this change.
        if (publication != null) publication.changed(key, owner);
        setDirty();
    }
}
