/*
 * Decides which block entities count as loot chests a player may open or have revealed. Containers
 * whose block entity type is in the lootr namespace are judged by LootrChestEligibility. Other
 * randomizable containers qualify while they still hold a loot table and the player can open them.
 * canReveal sets a per-thread query flag for the length of its check, and code reached during that
 * check can read it through isQuery.
 */
package com.dalbenia.edenpower.impl.server.events;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class LootChestEligibility {
    /**
     * The flag is per thread, so a query on one thread is not visible on others; an unset value
     * and false both read as not querying.
     */
    private static final ThreadLocal<Boolean> QUERY = new ThreadLocal<>();

    public static boolean isLootrContainer(BlockEntity entity) {
        return entity != null && "lootr".equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }

    public static boolean isUnopenedLootChest(BlockEntity entity) {
        // Lootr containers are excluded here; any other randomizable container counts as unopened
        // while its loot table is non-null.
        return !isLootrContainer(entity)
                && entity instanceof RandomizableContainerBlockEntity container
                && container.getLootTable() != null;
    }

    public static boolean canOpenLootChest(RandomizableContainerBlockEntity container, ServerPlayer player) {
        return player != null && !player.isSpectator() && isUnopenedLootChest(container) && container.canOpen(player);
    }

    public static boolean isQuery() {
        return Boolean.TRUE.equals(QUERY.get());
    }

    public static boolean canReveal(BlockEntity entity, ServerPlayer player) {
        if (entity == null || player == null || player.isSpectator()) {
            return false;
        }

        // Mark this thread as running a query while checking, restoring the previous state afterwards
        Boolean previous = QUERY.get();
        QUERY.set(true);
        try {
            if (isLootrContainer(entity)) {
                return LootrChestEligibility.eligible(entity, player);
            }
            return entity instanceof RandomizableContainerBlockEntity container
                    && canOpenLootChest(container, player);
        } finally {
            // Restoring the saved value instead of always clearing keeps nested canReveal calls
            // correct: an inner call leaves the outer call's flag set, and only the outermost call
            // removes the entry.
            if (previous == null) {
                QUERY.remove();
            } else {
                QUERY.set(previous);
            }
        }
    }

    private LootChestEligibility() {
    }
}
