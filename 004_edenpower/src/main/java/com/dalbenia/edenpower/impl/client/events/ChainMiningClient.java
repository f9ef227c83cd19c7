/*
 * Client side of chain mining. Each tick it decides whether the mode is wanted: the skill has a
 * level and is enabled, no screen is open, and the chain-mining key is held. The server is told
 * only when that decision flips. While the mode is wanted, a preview set of block positions is
 * filled from ChainMiningSearch around the targeted block. A search result is reused for 150 ms
 * while the level, origin, limit and block state are unchanged. clearPreview empties both the set
 * and the cache keys.
 */
package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.ChainMiningSearch;
import com.dalbenia.edenpower.network.CChainMiningPayload;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ChainMiningClient {

    /**
     * Lifetime of a preview result before the search runs again for the same target.
     */
    private static final long PREVIEW_CACHE_MILLIS = 150L;

    private static boolean active = false;
    /**
     * A single reused set that is cleared and refilled; the linked order keeps the search's order.
     */
    private static final Set<BlockPos> PREVIEW = new LinkedHashSet<>();

    private static ClientLevel cachedLevel;
    private static BlockPos cachedOrigin;
    /**
     * -1 never matches a real limit, because limits of 1 or less clear the preview before the
     * cache is checked.
     */
    private static int cachedLimit = -1;
    private static BlockState cachedState;
    private static long cachedAt = 0L;

    private ChainMiningClient() {
    }

    public static void onClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // Without a player or level, only local state is reset.
        if (player == null || level == null) {
            active = false;
            clearPreview();
            return;
        }

        int lvl = ClientCache.getSkillLevel("chain_mining");
        boolean skillOn = lvl > 0 && ClientCache.isSkillEnabled("chain_mining");
        boolean want = skillOn
            && minecraft.screen == null
            && MainKeybind.isChainMiningKeyHeld();
        // Sends only on transitions, so holding the key for 20 ticks sends one true on press and
        // one false on release.
        if (want != active) {
            active = want;
            PacketDistributor.sendToServer(new CChainMiningPayload(want));
        }
        if (!want) {
            clearPreview();
            return;
        }

        refreshPreview(minecraft, level, player, lvl);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Returns the live, mutable set, which is cleared and refilled on later ticks.
     */
    public static Set<BlockPos> previewBlocks() {
        return PREVIEW;
    }

    /** Preview blocks that are valid only for the currently loaded client level. */
    public static Set<BlockPos> previewBlocks(ClientLevel level) {
        // Returns an empty set once the level has changed since the last search, and a read-only
        // view otherwise.
        return level != null && level == cachedLevel ? Collections.unmodifiableSet(PREVIEW) : Set.of();
    }

    public static void clearVisuals() { clearPreview(); }

    /** Clear stale client-side input/preview state before a server/player context changes. */
    public static void clearLocalState() {
        active = false;
        clearPreview();
    }

    private static void refreshPreview(Minecraft minecraft, ClientLevel level, LocalPlayer player, int lvl) {
        HitResult hit = minecraft.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
            clearPreview();
            return;
        }
        BlockPos origin = ((BlockHitResult) hit).getBlockPos();
        int limit = ChainMiningEffect.maxBlocksForLevel(lvl);
        // A limit of 1 or less covers only the targeted block, so there is nothing extra to
        // preview.
        if (limit <= 1) {
            clearPreview();
            return;
        }
        BlockState state = level.getBlockState(origin);
        long now = System.currentTimeMillis();
        // For example, looking at the same block within 150 ms skips the search. If that block
        // changes, the state key differs and the search runs again at once.
        if (level == cachedLevel && origin.equals(cachedOrigin) && limit == cachedLimit
            && state.equals(cachedState) && now - cachedAt < PREVIEW_CACHE_MILLIS) {
            return;
        }
        Set<BlockPos> found = ChainMiningSearch.collect(level, player, origin, limit);
        PREVIEW.clear();
        PREVIEW.addAll(found);
        cachedLevel = level;
        // Stored as an immutable copy so the cache key cannot change after it is saved.
        cachedOrigin = origin.immutable();
        cachedLimit = limit;
        cachedState = state;
        cachedAt = now;
    }

    private static void clearPreview() {
        PREVIEW.clear();
        cachedLevel = null;
        cachedOrigin = null;
        cachedLimit = -1;
        cachedState = null;
        cachedAt = 0L;
    }
}
