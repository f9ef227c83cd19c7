package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Picks the best tool in the Years Amber box to substitute for the held tool when mining a
 * block. A tool qualifies only if it is correct for drops on that state, mines faster than a
 * bare hand, and is not slower than the held tool. Slot order decides speed ties.
 */
public final class YearsAmberBorrow {
    private YearsAmberBorrow() {
    }

    /**
     * Finds the winning candidate among the unlocked, unlocked-mask, not worn out slots, or
     * an empty stack when none beats the held tool.
     */
    public static ItemStack pick(List<ItemStack> slots, int unlocked, ItemStack held,
                                 BlockState state, int lockedMask) {
        // An empty hand counts as a bare hand with speed 1.0.
        float heldSpeed = effectiveSpeed(held, state);
        ItemStack best = ItemStack.EMPTY;
        float bestSpeed = 0.0F;
        // Only the first min(unlocked, slots.size()) slots are considered. Bit i of lockedMask
        // locks slot i.
        int limit = Math.min(unlocked, slots.size());
        for (int i = 0; i < limit; i++) {
            ItemStack candidate = slots.get(i);
            if (candidate.isEmpty() || (lockedMask & (1 << i)) != 0
                    || YearsAmberBox.isWornOut(candidate)) {
                continue;
            }
            // A tool at speed 1.0 or slower is no better than a bare hand, even if it is correct
            // for drops.
            if (!candidate.isCorrectToolForDrops(state)
                    || candidate.getDestroySpeed(state) <= 1.0F) {
                continue;
            }
            float speed = effectiveSpeed(candidate, state);
            // The strict comparison keeps the earlier slot when speeds tie.
            if (speed > bestSpeed) {
                bestSpeed = speed;
                best = candidate;
            }
        }
        // The winner must not be slower than the held tool, and its substituted speed
        // must still beat a bare hand.
        if (best.isEmpty() || bestSpeed < heldSpeed) return ItemStack.EMPTY;
        return substitutedSpeed(best, held, state) > 1.0F ? best : ItemStack.EMPTY;
    }

    /** Full search (server side); empty when nothing qualifies, no slot is unlocked or the box is empty. */
    public static ItemStack find(ServerPlayer player, BlockState state) {
        // Null arguments give an empty result instead of failing.
        if (player == null || state == null) return ItemStack.EMPTY;
        int unlocked = YearsAmberEffect.unlockedSlots(player);
        if (unlocked <= 0) return ItemStack.EMPTY;
        YearsAmberBox box = YearsAmberEffect.box(player);
        if (box.isEmpty()) return ItemStack.EMPTY;
        return pick(box.liveItems(), unlocked, player.getMainHandItem(), state, box.lockedMask());
    }

    public static float effectiveSpeed(ItemStack stack, BlockState state) {
        if (stack.isEmpty()) return 1.0F;
        return stack.getDestroySpeed(state) + efficiencyBonus(stack);
    }

    public static float substitutedSpeed(ItemStack borrowed, ItemStack held,
                                         BlockState state) {
        // Swaps the held tool's Efficiency bonus for the borrowed tool's one.
        return borrowed.getDestroySpeed(state) + efficiencyBonus(borrowed)
                - efficiencyBonus(held);
    }

    /** Efficiency estimate (level²+1) used both for ranking and for the substitution. */
    private static float efficiencyBonus(ItemStack stack) {
        if (stack.isEmpty()) return 0.0F;
        ItemEnchantments enchantments = stack.getOrDefault(
                DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) return 0.0F;
        int level = 0;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.is(Enchantments.EFFICIENCY)) {
                level = Math.max(level, enchantments.getLevel(holder));
            }
        }
        // Level 1 gives 2, level 3 gives 10, level 5 gives 26. When several Efficiency entries
        // exist, the highest level wins.
        return level <= 0 ? 0.0F : level * level + 1;
    }

}
