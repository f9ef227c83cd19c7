/*
 * Answers, through reflection alone, whether a player could still get personal loot from a Lootr
 * container block entity, without creating or writing any Lootr data. resolve looks up the Lootr
 * classes and methods once. eligible then runs its checks in order: the container's own open
 * check, the player's team key, decay timers through decayed, and the stored set of openers. Saved
 * data is read only through existing. Any lookup or call failure logs at most one warning and
 * makes the answer false.
 */
package com.dalbenia.edenpower.impl.server.events;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.LoggerFactory;

/** 只读反射查询 Lootr 个人宝箱状态，不创建或写入 Lootr 数据。 */
final class LootrChestEligibility {
    /**
     * resolved is set before the lookups start, so a failed lookup is never retried. available
     * becomes true only after every lookup in resolve succeeds. warned limits the log to a single
     * warning.
     */
    private static boolean resolved, available, warned;
    private static Class<?> provider;
    private static Method key, open, storage, load, openers, team, uuid, canDecay, sectionLoad, completesAt, legacyLoad, legacyTicks;

    private LootrChestEligibility() {
    }

    /**
     * The first call does all reflective lookups; later calls return at once. Any missing class or
     * method, or an accessor that cannot be opened, leaves available false, and eligible then
     * always answers false.
     */
    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            provider = Class.forName("noobanidus.mods.lootr.common.api.data.ILootrInfoProvider");
            key = provider.getMethod("getInfoKey");
            uuid = provider.getMethod("getInfoUUID");
            canDecay = provider.getMethod("canDecay");
            open = provider.getMethod("canPlayerOpen", ServerPlayer.class);
            storage = Class.forName("noobanidus.mods.lootr.common.data.DataStorage").getMethod("getDataStorage");
            Class<?> saved = Class.forName("noobanidus.mods.lootr.common.data.LootrSavedData");
            load = loader(saved);
            openers = saved.getMethod("getActualOpeners");
            team = Class.forName("noobanidus.mods.lootr.common.api.LootrAPI").getMethod("resolveServerPlayerTeam", Player.class);
            Class<?> section = Class.forName("noobanidus.mods.lootr.common.api.data.NewTickingData$Section");
            sectionLoad = loader(section);
            completesAt = section.getMethod("completesAt", UUID.class);
            // The section loader and completesAt may not be public on their declaring type, so
            // they are opened for reflection here. If either cannot be opened, the throw sends
            // control to the catch, and available stays false.
            if (!sectionLoad.trySetAccessible() || !completesAt.trySetAccessible()) {
                throw new IllegalAccessException("无法读取 Lootr 失效计时");
            }
            Class<?> legacy = Class.forName("noobanidus.mods.lootr.common.api.data.TickingData");
            legacyLoad = loader(legacy);
            legacyTicks = legacy.getMethod("getTickMap");
            available = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
    }

    /**
     * Every Lootr data type used here is decoded through a static load(CompoundTag,
     * HolderLookup.Provider), so the same signature is looked up on each class.
     */
    private static Method loader(Class<?> type) throws NoSuchMethodException {
        return type.getMethod("load", CompoundTag.class, HolderLookup.Provider.class);
    }

    /**
     * Returns true only when every check passes: Lootr would let the player open it, the player
     * resolves to a UUID key, the container has not decayed for them, and that key is not yet in
     * the stored opener set. Any failed check or exception gives false.
     */
    static boolean eligible(BlockEntity entity, ServerPlayer player) {
        if (entity == null || entity.isRemoved() || player == null || player.isSpectator()) {
            return false;
        }
        resolve();
        if (!available || !provider.isInstance(entity)) {
            return false;
        }
        try {
            if (!Boolean.TRUE.equals(open.invoke(entity, player))) {
                return false;
            }
            DimensionDataStorage manager = (DimensionDataStorage) storage.invoke(null);
            if (manager == null) {
                return false;
            }
            Object playerKey = team.invoke(null, player);
            if (!(playerKey instanceof UUID)) {
                return false;
            }
            if (Boolean.TRUE.equals(canDecay.invoke(entity))) {
                UUID id = (UUID) uuid.invoke(entity);
                if (id == null || decayed(manager, id, player)) {
                    return false;
                }
            }
            String name = (String) key.invoke(entity);
            if (name == null || name.isBlank()) {
                return false;
            }
            SavedData saved = existing(manager, name, load);
            // If no saved data exists for this container, nobody has opened it, so the player is
            // eligible. Otherwise they are eligible only if their team key is not in the opener
            // set.
            return saved == null || !((Set<?>) openers.invoke(saved)).contains(playerKey);
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError failure) {
            warn(failure);
            return false;
        }
    }

    /**
     * The legacy decay map is checked first. If it has an entry for this container, that entry
     * decides the result alone: a remaining tick count of 0 or less counts as decayed. Otherwise
     * the per-prefix section file decides.
     */
    private static boolean decayed(DimensionDataStorage manager, UUID id, ServerPlayer player)
            throws ReflectiveOperationException, IOException {
        SavedData legacy = existing(manager, "lootr/Lootr-DecayData", legacyLoad);
        if (legacy != null) {
            Map<?, ?> ticks = (Map<?, ?>) legacyTicks.invoke(legacy);
            if (ticks.containsKey(id)) {
                return ((Number) ticks.get(id)).longValue() <= 0L;
            }
        }
        // Sections are grouped by the first two characters of the UUID string. For example, an id
        // starting with "3f" is read from "lootr/ticking/decay/3f".
        SavedData section = existing(manager, "lootr/ticking/decay/" + id.toString().substring(0, 2), sectionLoad);
        if (section == null) {
            return false;
        }
        long end = ((Number) completesAt.invoke(section, id)).longValue();
        // A completion time of -1 means no decay is scheduled. Otherwise the container counts as
        // decayed once the overworld game time reaches that tick.
        return end != -1L && player.getServer().overworld().getGameTime() >= end;
    }

    /**
     * Reads an existing saved-data entry without ever creating one: the factory's constructor
     * throws, and the decoder wraps reflective failures in an IllegalStateException, which
     * eligible catches as a RuntimeException. Returns null only when the file is absent.
     */
    private static SavedData existing(DimensionDataStorage manager, String name, Method decoder) throws IOException {
        SavedData.Factory<SavedData> factory = new SavedData.Factory<>(
                () -> {
                    throw new IllegalStateException("揭示禁止创建 Lootr 数据");
                },
                (tag, lookup) -> {
                    try {
                        return (SavedData) decoder.invoke(null, tag, lookup);
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException(failure);
                    }
                },
                null
        );
        SavedData result = manager.get(factory, name);
        if (result == null) {
            try {
                // get gave null, so this read separates the two cases. A FileNotFoundException
                // means the file really is missing. Any read that gets past it means data exists
                // that the factory did not decode, and that is reported as an IOException.
                manager.readTagFromDisk(name, null, 0);
                throw new IOException("Lootr 已有数据无法可靠解码：" + name);
            } catch (FileNotFoundException ignored) {
                return null;
            }
        }
        return result;
    }

    private static void warn(Throwable failure) {
        if (!warned) {
            warned = true;
            LoggerFactory.getLogger(LootrChestEligibility.class)
                    .warn("Lootr 只读资格查询不可用，拒绝猜测个人开箱状态", failure);
        }
    }
}
