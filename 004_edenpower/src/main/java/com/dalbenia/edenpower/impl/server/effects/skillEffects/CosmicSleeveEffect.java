/*
 * Runs the server side of a per-player item box whose usable slot count, from zero to nine,
 * follows the active level of the cosmic_sleeve skill. On login, respawn, skill toggle and level
 * change, the capacity is recomputed and pushed into the player's CosmicSleeveBox attachment, and
 * a snapshot of the live items is then sent to the client. transferWithBox swaps the held stack
 * with one box slot. If a returned stack has nowhere to go, the exchange is undone. Moving a box
 * item into the hand can record journey nodes E04 and E05.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeLockState;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.network.SCosmicSleevePayload;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Authoritative runtime for the 袖里乾坤 storage box. */
public class CosmicSleeveEffect extends SkillBehavior {

    public static final String SKILL_ID = "cosmic_sleeve";
    public static final String VALUE_KEY = "slots";

    /**
     * Every method here reads the box through this attachment lookup, so they all act on the same
     * per-player box.
     */
    public static CosmicSleeveBox box(ServerPlayer player) {
        return player.getData(CosmicSleeveBox.DATA);
    }

    /**
     * Clamps the active level into 0..9, so level 12 gives 9 slots, and a null player or level 0
     * gives none.
     */
    public static int unlockedSlots(ServerPlayer player) {
        if (player == null) return 0;
        int level = SkillStateService.get().getActiveSkillLevel(player, SKILL_ID);
        return Math.min(9, Math.max(0, level));
    }

    /**
     * Capacity is applied before syncing, so the client snapshot matches the current level.
     */
    public static void refresh(ServerPlayer player) {
        if (player == null) return;
        box(player).setUnlockedSlots(unlockedSlots(player));
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        if (player == null) return;
        CosmicSleeveBox box = box(player);
        // List.copyOf sends an immutable snapshot, so later box changes cannot alter the payload.
        PacketDistributor.sendToPlayer(player, new SCosmicSleevePayload(List.copyOf(box.liveItems())));
    }

    /**
     * Atomically exchange the selected stack with a live box slot. An incompatible or oversized return
     * stack is never allowed to leave either source or destination behind.
     */
    public static void transferWithBox(ServerPlayer player, int slot, boolean offhand) {
        if (player == null) return;
        CosmicSleeveBox box = box(player);
        int unlocked = unlockedSlots(player);
        // Capacity is reapplied from the current level before the bounds check, so a slot sealed
        // by a level drop since the last refresh is rejected.
        box.setUnlockedSlots(unlocked);
        if (slot < 0 || slot >= unlocked || box.isLocked(slot)) return;

        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack inBox = box.getItem(slot);
        ItemStack held = player.getItemInHand(hand);
        // With both sides empty there is nothing to move, and no sync is sent.
        if (inBox.isEmpty() && held.isEmpty()) return;

        // The offhand maps to the inventory's offhand index, otherwise to the selected hotbar
        // index. The lock mark is read before any write so it can be kept after the hand changes.
        int handSlot = offhand ? Inventory.SLOT_OFFHAND : player.getInventory().selected;
        boolean handLocked = KeepsakeLockState.isMarked(player, handSlot);

        // Deposit: the held stack is non-empty here because of the check above, and the hand is
        // cleared after the box takes a copy.
        if (inBox.isEmpty()) {
            box.setItem(slot, held.copy());
            writeHand(player, hand, ItemStack.EMPTY);
        } else {
            // Withdraw or swap: both stacks are copied and the slot is emptied first, so the
            // returned stack can reuse it.
            ItemStack taken = inBox.copy();
            ItemStack returned = held.copy();
            box.setItem(slot, ItemStack.EMPTY);

            boolean stored = false;
            if (!returned.isEmpty()) {
                // Same-slot exchange is the common game case; otherwise use only an empty box slot.
                if (box.getItem(slot).isEmpty() && !box.isLocked(slot)) {
                    box.setItem(slot, returned);
                    stored = true;
                } else {
                    for (int i = 0; i < unlocked; i++) {
                        if (!box.isLocked(i) && box.getItem(i).isEmpty()) {
                            box.setItem(i, returned);
                            stored = true;
                            break;
                        }
                    }
                }
                // If no box slot took the returned stack and the inventory cannot add it, the slot
                // gets the taken stack back and the hand is never written. Nothing is duplicated
                // or lost, and the client is resynced and shown the full message.
                if (!stored && !player.getInventory().add(returned)) {
                    box.setItem(slot, taken);
                    sync(player);
                    player.displayClientMessage(Component.translatable("message.eden_power.cosmic_sleeve.full"), true);
                    return;
                }
            }
            // Reached only once the returned stack, if any, has been placed somewhere.
            writeHand(player, hand, taken);
        }
        // Acts only when the hand slot was marked before the exchange; in that case the slot's
        // filled-keepsake record in KeepsakeData is dropped.
        keepLockOnSlot(player, handSlot, handLocked);
        player.getInventory().setChanged();
        sync(player);
        JourneyLifeService.checkStorage(player);
        // E04 and E05 are credited only when an item left the box and now sits in the hand, and
        // JourneyLifeService reports the skill active at threshold 1.
        if (!inBox.isEmpty() && ItemStack.matches(player.getItemInHand(hand), inBox)
                && JourneyLifeService.active(player, SKILL_ID, 1)) {
            JourneyService.record(player, JourneyNode.E04);
            JourneyService.record(player, JourneyNode.E05);
        }
    }

    private static void writeHand(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        InternalSlotAccess.run(player, () -> player.setItemInHand(hand, stack));
    }

    private static void keepLockOnSlot(ServerPlayer player, int slot, boolean locked) {
        if (locked) player.getData(KeepsakeData.DATA).forgetFilledKeepsakeSlot(slot);
    }

    /**
     * Login and respawn both rebuild the capacity from the current level and resend the box
     * contents.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    /**
     * Example: a drop from level 5 to 3 unlocks 3 slots, and any item in slots 3 to 8 triggers the
     * sealed message. A rising level never shows it.
     */
    public static void onLevelChange(SkillChange change) {
        if (!SKILL_ID.equals(change.skillId())) return;
        ServerPlayer player = change.player();
        int unlocked = unlockedSlots(player);
        boolean sealedHasItems = hasItemsInSealedSlots(player, unlocked);
        // Check the sealed slots against the new capacity before applying it, then sync.
        box(player).setUnlockedSlots(unlocked);
        sync(player);
        if (sealedHasItems && change.newLevel() < change.oldLevel()) {
            player.displayClientMessage(Component.translatable("message.eden_power.cosmic_sleeve.sealed"), true);
        }
    }

    /**
     * After a toggle the capacity is recomputed, and switching the skill off while the box holds
     * anything warns the player.
     */
    public static void onToggle(SkillChange change) {
        if (!SKILL_ID.equals(change.skillId())) return;
        ServerPlayer player = change.player();
        refresh(player);
        if (!change.enabled() && !box(player).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.eden_power.cosmic_sleeve.sealed"), true);
        }
    }

    /**
     * Scans from the first sealed index up to 8. With all 9 slots unlocked the loop is empty and
     * the result is false.
     */
    private static boolean hasItemsInSealedSlots(ServerPlayer player, int unlocked) {
        CosmicSleeveBox box = box(player);
        for (int i = unlocked; i < 9; i++) {
            if (!box.getItem(i).isEmpty()) return true;
        }
        return false;
    }

}
