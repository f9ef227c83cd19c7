package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberBorrow;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side 9-slot stash snapshot for {@code cosmic_sleeve}.
 */
public final class CosmicSleeveClientCache {

    /**
     * Static holder only; all state lives in the two static fields below.
     */
    private CosmicSleeveClientCache(){}

    /** Immutable 9-entry snapshot, empty until synced. */
    private static List<ItemStack> items = List.of();
    private static boolean synced = false;

    /** Replaces the snapshot with copies of {@code incoming}, padded with empty stacks to 9 entries;
     *  {@code null} clears it. */
    public static void apply(List<ItemStack> incoming){
        if(incoming == null){
            clear();
            return;
        }
        List<ItemStack> copy = new ArrayList<>(9);
        for(int i = 0; i < 9; i++){
            // Incoming entries past index 8 are dropped and missing ones become EMPTY, so the
            // snapshot always has exactly 9 entries. Copying keeps later changes to the incoming
            // stacks out of it.
            copy.add(i < incoming.size() ? incoming.get(i).copy() : ItemStack.EMPTY);
        }
        items = List.copyOf(copy);
        synced = true;
    }

    public static void clear(){
        items = List.of();
        synced = false;
    }

    /** Unlocked slots = the {@code cosmic_sleeve} skill level, clamped to 0..9.
     *  {@code 0} until the first snapshot arrives or whenever the skill is disabled. */
    public static int unlockedSlots(){
        if(!synced){
            return 0;
        }
        if(!ClientCache.isSkillEnabled("cosmic_sleeve")){
            return 0;
        }
        // Example: level 12 gives 9 and level -1 gives 0.
        return Math.min(9, Math.max(0, ClientCache.getSkillLevel("cosmic_sleeve")));
    }

    /**
     * Whether any sleeve slot is unlocked: synced, enabled and at a level above zero.
     */
    public static boolean isUnlockedAnySlot(){
        // Same result as unlockedSlots() > 0, with the same synced and enabled checks.
        return synced
                && ClientCache.isSkillEnabled("cosmic_sleeve")
                && ClientCache.getSkillLevel("cosmic_sleeve") > 0;
    }

    /** Cached {@code cosmic_sleeve} cap, clamped to 1..9; {@code 9} when the skill isn't cached. */
    public static int maxSlots(){
        Skill skill = ClientCache.getSkill("cosmic_sleeve");
        // Not gated on synced, so this answers before the first snapshot. A maximum level of 0
        // still reports 1.
        return skill == null ? 9
                : Math.min(9, Math.max(1, skill.getMaximumLevel()));
    }

    public static ItemStack get(int slot){
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Identity (reference) index of {@code stack} in the stash, or {@code -1} when it isn't a
     * current stash element. Compares with {@code ==}, so equal but distinct stacks don't match.
     */
    public static int indexOf(ItemStack stack){
        for(int i = 0; i < items.size(); i++){
            // Because apply copies, stacks from the incoming list never match. Only references
            // taken from get or find do.
            if(items.get(i) == stack){
                return i;
            }
        }
        return -1;
    }

    /**
     * The stash stack picked for the player's main-hand item and the given block state, or
     * {@code EMPTY} when no slot is unlocked or the stash is empty.
     */
    public static ItemStack find(Player player, BlockState state){
        int unlocked = unlockedSlots();
        // The stash is picked with unlocked in 1..9 and the full 9-entry list.
        if(unlocked <= 0 || items.isEmpty()){
            return ItemStack.EMPTY;
        }
        return YearsAmberBorrow.pick(items, unlocked, player.getMainHandItem(), state, 0);
    }
}
