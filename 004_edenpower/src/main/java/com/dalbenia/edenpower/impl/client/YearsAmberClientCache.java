/*
 * Client-side mirror of a nine-slot item store and its lock mask. apply stores copies padded to
 * nine entries. unlockedSlots gates access on the years_amber skill state in ClientCache. find
 * passes the stacks, unlocked count, main-hand item, block state and mask to
 * YearsAmberBorrow.pick. All state is static, and clear returns it to the empty, unsynced state.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberBorrow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class YearsAmberClientCache {
    private YearsAmberClientCache() {
    }

    private static List<ItemStack> items = List.of();
    private static int lockedMask = 0;
    private static boolean synced = false;

    /**
     * 应用同步来的 9 格物品副本与锁定掩码；null 即清空。
     */
    public static void apply(List<ItemStack> incoming, int incomingLockedMask) {
        if (incoming == null) {
            clear();
            return;
        }
        List<ItemStack> copy = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            // Missing entries become EMPTY and anything past nine is ignored: three incoming
            // stacks give three copies and six empties.
            copy.add(i < incoming.size() ? incoming.get(i).copy() : ItemStack.EMPTY);
        }
        // Stored as an unmodifiable list, so readers cannot change the cached slots.
        items = List.copyOf(copy);
        lockedMask = incomingLockedMask;
        synced = true;
    }

    public static void clear() {
        items = List.of();
        lockedMask = 0;
        synced = false;
    }

    /**
     * 当前已解锁格数为 min(9, skillLevel)；未同步或技能未启用 = 0。
     */
    public static int unlockedSlots() {
        if (!synced) {
            return 0;
        }
        if (!ClientCache.isSkillEnabled("years_amber")) {
            return 0;
        }
        // The skill level is clamped to 0..9: level 12 gives 9 slots, and a negative level gives
        // 0.
        return Math.min(9, Math.max(0, ClientCache.getSkillLevel("years_amber")));
    }

    public static ItemStack get(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return ItemStack.EMPTY;
        }
        return items.get(slot);
    }

    public static int indexOf(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by reference, so only stack objects returned by get are found; an equal copy
            // yields -1.
            if (items.get(i) == stack) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 为目标方块挑选借用的物品，选型委托 YearsAmberBorrow；无可用格时返回空。
     */
    public static ItemStack find(Player player, BlockState state) {
        int unlocked = unlockedSlots();
        if (unlocked <= 0 || items.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The unlocked count and lock mask go to pick together, leaving it to decide which slots
        // may be used.
        return YearsAmberBorrow.pick(items, unlocked, player.getMainHandItem(), state, lockedMask);
    }
}
