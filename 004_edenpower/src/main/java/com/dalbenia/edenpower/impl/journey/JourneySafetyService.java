/*
 * Records the keepsake and soul-homecoming journey nodes (F01, F03, F04, F05 and F07), each behind
 * `JourneyLifeService.active` for the skill and level involved. A keepsake mark is identified by
 * an inventory slot, a curio key or a box key combined through JourneySlotKeys. `effectiveMark`
 * decides whether a mark counts, and `filled` decides whether its slot holds an item. Witness
 * captures the data attachment and cast epoch when an action starts, so `arrived` can reject a
 * completion after the mode, the attachment or the cast changed. Homecoming points count only with
 * finite values, a known dimension and in-bounds coordinates.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.KeepsakeEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class JourneySafetyService {
    private JourneySafetyService() {
    }

    /**
     * Proof of a player's journey session and cast epoch, captured earlier and
     * checked again when the action completes.
     */
    public record Witness(JourneyData session, int epoch) {
        public boolean matches(ServerPlayer player) {
            // The session is compared by identity, so a replaced attachment fails; the epoch must
            // also be non-negative and still current.
            return JourneyService.survival(player)
                    && session == player.getData(JourneyData.DATA)
                    && epoch >= 0 && epoch == JourneyService.castEpoch(player);
        }
    }

    public static Witness witness(ServerPlayer player) {
        // A null player gives a null witness, which `arrived` treats as not matching.
        return player == null ? null : new Witness(
                player.getData(JourneyData.DATA), JourneyService.castEpoch(player));
    }

    public static String slotKey(int playerSlot, String curioKey, String boxKey) {
        return JourneySlotKeys.of(playerSlot, curioKey, boxKey);
    }

    static boolean validSlotKey(String key) {
        return JourneySlotKeys.valid(key);
    }

    /**
     * A non-empty box key decides first, then a non-empty curio key, then the inventory slot.
     * Callers pass empty strings for the keys they do not use.
     */
    public static boolean effectiveMark(ServerPlayer player, int playerSlot,
                                        String curioKey, String boxKey) {
        if (!JourneyLifeService.active(player, "keepsake", 1)
                || slotKey(playerSlot, curioKey, boxKey) == null) {
            return false;
        }
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        List<Integer> inventory = KeepsakeEffect.effectiveInventoryMarks(
                player, data);
        List<String> curios = KeepsakeEffect.effectiveCurioMarks(
                player, data, inventory.size());
        if (!boxKey.isEmpty()) {
            int index = KeepsakeBoxSlotKey.slotOf(boxKey);
            // A box named "amber" needs years_amber and an index below its unlocked count; any
            // other box name is checked against cosmic_sleeve.
            boolean unlocked = "amber".equals(KeepsakeBoxSlotKey.boxOf(boxKey))
                    ? JourneyLifeService.active(player, "years_amber", 1)
                    && index < YearsAmberEffect.unlockedSlots(player)
                    : JourneyLifeService.active(player, "cosmic_sleeve", 1)
                    && index < CosmicSleeveEffect.unlockedSlots(player);
            return unlocked && KeepsakeEffect.effectiveBoxMarks(player, data,
                    inventory.size(), curios.size()).contains(boxKey);
        }
        if (!curioKey.isEmpty()) {
            return curios.contains(curioKey)
                    && CuriosCompat.hasSlot(player, curioKey);
        }
        return inventory.contains(playerSlot);
    }

    /**
     * Uses the same order as `effectiveMark`: box key, then curio key, then inventory slot. In
     * this file it is reached only after `effectiveMark` has returned true.
     */
    private static boolean filled(ServerPlayer player, int playerSlot,
                                  String curioKey, String boxKey) {
        if (!boxKey.isEmpty()) {
            int index = KeepsakeBoxSlotKey.slotOf(boxKey);
            return !("amber".equals(KeepsakeBoxSlotKey.boxOf(boxKey))
                    ? YearsAmberEffect.box(player).getItem(index)
                    : CosmicSleeveEffect.box(player).getItem(index)).isEmpty();
        }
        return !curioKey.isEmpty() ? CuriosCompat.hasItem(player, curioKey)
                : !player.getInventory().getItem(playerSlot).isEmpty();
    }

    public static void markChanged(ServerPlayer player, int playerSlot,
                                   String curioKey, String boxKey,
                                   boolean addingMark, boolean oldEffectiveMark) {
        if (!JourneyLifeService.active(player, "keepsake", 1)) {
            return;
        }
        // A null key means the slot combination is not valid for a mark.
        String key = slotKey(playerSlot, curioKey, boxKey);
        // Only changes to an effective mark are counted.
        if (key == null
                || (addingMark ? !effectiveMark(player, playerSlot, curioKey, boxKey)
                : !oldEffectiveMark)) {
            return;
        }
        JourneyProgress progress = player.getData(JourneyData.DATA).progress;
        // An item presence is reported only when a mark is added; removals always pass false.
        progress.keepsake(key, addingMark, addingMark
                && filled(player, playerSlot, curioKey, boxKey));
        // If the state completed F01 from this event, it is also passed to
        // `JourneyService.record`.
        if (progress.has(JourneyNode.F01)) {
            JourneyService.record(player, JourneyNode.F01);
        }
    }

    /** Scans all still-effective marks for filled slots. */
    public static void checkMarks(ServerPlayer player) {
        // Inventory marks are scanned first, then curio marks, then box marks, and the first
        // filled slot records F01 and ends the scan.
        if (!JourneyLifeService.active(player, "keepsake", 1)
                || player.getData(JourneyData.DATA).progress.has(JourneyNode.F01)) {
            return;
        }
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        for (int slot : KeepsakeEffect.effectiveInventoryMarks(player, data)) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                JourneyService.record(player, JourneyNode.F01);
                return;
            }
        }
        for (String key : KeepsakeEffect.effectiveCurioMarks(player, data)) {
            // Curio marks go through `effectiveMark` again, which also requires the curio slot to
            // still exist.
            if (effectiveMark(player, -1, key, "") && filled(player, -1, key, "")) {
                JourneyService.record(player, JourneyNode.F01);
                return;
            }
        }
        // Box keys come from every stored key, so `effectiveMark` filters out marks on locked or
        // inactive boxes.
        for (String key : data.getKeepsakeBoxSlots()) {
            if (effectiveMark(player, -1, "", key) && filled(player, -1, "", key)) {
                JourneyService.record(player, JourneyNode.F01);
                return;
            }
        }
    }

    /**
     * NaN or infinite coordinates or angles, or a missing dimension, reject the point.
     */
    static boolean finitePoint(SoulHomecomingPoint point) {
        return point != null && point.dimension() != null
                && Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z())
                && Float.isFinite(point.yaw()) && Float.isFinite(point.pitch());
    }

    private static boolean validPoint(ServerPlayer player, SoulHomecomingPoint point) {
        if (!finitePoint(point)) {
            return false;
        }
        // The dimension id becomes a ResourceKey; a dimension the server does not have gives null
        // and fails.
        ServerLevel level = player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, point.dimension()));
        return level != null && level.isInWorldBounds(
                BlockPos.containing(point.x(), point.y(), point.z()));
    }

    public static void checkHome(ServerPlayer player) {
        if (!JourneyLifeService.active(player, "soul_homecoming", 2)) {
            return;
        }
        JourneyProgress progress = player.getData(JourneyData.DATA).progress;
        // F03 needs soul_homecoming level 2 and a valid point in slot 1.
        if (!progress.has(JourneyNode.F03)
                && validPoint(player, SoulHomecomingEffect.point(player, 1))) {
            JourneyService.record(player, JourneyNode.F03);
        }
        if (!progress.has(JourneyNode.F05)
                && JourneyLifeService.active(player, "soul_homecoming", 4)) {
            // Each slot from 3 up to capacity is passed to `namedPoint`, which repeats its own
            // level, manual-slot and capacity checks.
            for (int slot = 3;
                 slot < SoulHomecomingEffect.capacity(player); slot++) {
                namedPoint(player, slot);
            }
        }
    }

    public static void namedPoint(ServerPlayer player, int slot) {
        if (!JourneyLifeService.active(player, "soul_homecoming", 4)
                || !SoulHomecomingBox.isManualSlot(slot)
                || slot >= SoulHomecomingEffect.capacity(player)) {
            return;
        }
        SoulHomecomingBox box = SoulHomecomingEffect.box(player);
        SoulHomecomingPoint point = box.get(slot);
        // Only points the box flags as manually set for the journey count.
        if (box.journeyManual(slot)
                && validPoint(player, point) && point.hasName()) {
            JourneyService.record(player, JourneyNode.F05);
        }
    }

    /**
     * Records a return to one of the owner's own points, or a mutual rift visit
     * when both witnesses still match and the guest is approved.
     */
    public static void arrived(ServerPlayer entity, ServerPlayer owner, int slot,
                               SoulHomecomingRiftAccess access, Witness ownerWitness,
                               Witness entityWitness) {
        // Both the owner's own return and a guest visit need the owner's witness to still match.
        if (ownerWitness == null || !ownerWitness.matches(owner)) {
            return;
        }
        if (entity == owner) {
            // Slots 1 to 8 count only at a skill level of at least slot + 1, so slot 3 needs level
            // 4. Slot 0 never counts.
            if (slot > 0
                    && slot < 9
                    && JourneyLifeService.active(owner, "soul_homecoming", slot + 1)) {
                JourneyService.record(owner, JourneyNode.F04);
            }
            return;
        }
        // A guest visit needs the guest's witness, the rift owned by this owner, and the guest
        // approved; both players then get F07.
        if (entityWitness != null && entityWitness.matches(entity)
                && access.owner().equals(owner.getUUID())
                && access.state(entity.getUUID()) == SoulHomecomingRiftAccess.State.APPROVED) {
            JourneyService.record(owner, JourneyNode.F07);
            JourneyService.record(entity, JourneyNode.F07);
        }
    }
}
