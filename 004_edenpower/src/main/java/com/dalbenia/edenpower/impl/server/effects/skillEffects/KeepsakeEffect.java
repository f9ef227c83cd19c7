/*
 * Lets a player mark inventory, curio and box slots whose contents survive death, within a
 * capacity taken from the skill's "saved_slots" values. toggleKeepsakeSlot edits the marks in
 * KeepsakeData, then syncTo pushes the effective lists to the client and sendHint sends a message.
 * Effective marks are worked out in a fixed order: inventory first, then curios given the
 * inventory count, then boxes given both counts. On death, retainInventory stores marked inventory
 * stacks in the data's death inventory and dropUnmarkedBoxItems drops unprotected box contents.
 * recoverItems later restores the stored stacks. Every player tick, marks on non-hotbar slots
 * whose items were used up may be released.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.journey.JourneySafetyService;
import com.dalbenia.edenpower.impl.keepsakelock.DeathSlotOrigin;
import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeHotbarMemory;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeMarkRules;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeRefillRules;
import com.dalbenia.edenpower.impl.server.compat.CorpseCompat;
import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.deathcrystal.DeathCrystalConfig;
import com.dalbenia.edenpower.network.KeepsakeHintPayload;
import com.dalbenia.edenpower.network.KeepsakeSlotsPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 「守约」：被标记的槽位在死亡时保留物品。
 */
public class KeepsakeEffect extends SkillBehavior {

    public static final String SKILL_ID = "keepsake";

    public static final int MAX_INVENTORY_SLOT = 40;
    public static final int MAX_CAPACITY = 50;

    /** 从玩法配置换算真实容量；等级为 0 表示保护未参与。 */
    public static int maxSlots(@Nullable SkillView skill, int lvl) {
        if (skill == null || lvl <= 0) return 0;
        ValueSet values = skill.getValueSet("saved_slots");
        if (values == null) return 0;
        // The value is cut to an int and then clamped to 0..50. For example, 3.7 gives 3, 60 gives
        // 50 and -2 gives 0.
        return Math.max(0, Math.min(MAX_CAPACITY, (int) values.getValue(lvl)));
    }

    public static void toggleKeepsakeSlot(ServerPlayer player, int slot) {
        toggleKeepsakeSlot(player, slot, "");
    }

    public static void toggleKeepsakeSlot(ServerPlayer player, int slot, String curioSlotName) {
        toggleKeepsakeSlot(player, slot, curioSlotName, "");
    }

    /** 普通库存和 curio 标记共用同一上限；保护锁止时拒绝修改。 */
    public static void toggleKeepsakeSlot(ServerPlayer player, int slot, String curioSlotName, String boxSlotKey) {
        // Null, dead and fake players are ignored with no sync and no hint.
        if (player == null || !player.isAlive() || player instanceof FakePlayer) return;
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        // A non-empty box key wins over a curio name, and a non-empty curio name wins over the
        // plain slot index.
        boolean isCurio = !curioSlotName.isEmpty();
        boolean isBox = !boxSlotKey.isEmpty();
        // An invalid box key returns silently, without resyncing the client.
        if (isBox && !KeepsakeBoxSlotKey.isValid(boxSlotKey)) return;
        // Plain inventory slots must lie in 0..40 inclusive. Curio and box toggles skip this
        // check, but the slot value is still passed on to JourneySafetyService.
        if (!isCurio && !isBox && (slot < 0 || slot > MAX_INVENTORY_SLOT)) return;
        int capacity = capacityFor(player);
        // Capacity here comes from the active level. When it is zero, the client is resynced so
        // its view reverts. The hint says "paused" if the level alone would still give capacity,
        // and "locked" otherwise.
        if (capacity <= 0) {
            syncTo(player, data, capacity);
            sendHint(player, levelCapacityFor(player) > 0 ? "gui.eden_power.keepsake.paused"
                    : "gui.eden_power.keepsake.locked", 0, 0);
            return;
        }
        // The toggle is decided by whether the mark already exists: an existing mark is removed,
        // and a missing one is added.
        boolean removing = isBox ? data.isKeepsakeBoxSlot(boxSlotKey)
                : isCurio ? data.isKeepsakeCurioSlot(curioSlotName) : data.isKeepsakeSlot(slot);
        // Only adding a curio mark needs the curio slot to be present, so a mark on a slot that
        // has disappeared can still be removed.
        if (isCurio && !removing && !CuriosCompat.hasSlot(player, curioSlotName)) {
            syncTo(player, data, capacity);
            sendHint(player, "gui.eden_power.keepsake.curio_unavailable", 0, 0);
            return;
        }
        if (removing) {
            // Whether the mark was effective is captured before removal, because it can no longer
            // be computed once the mark is gone. markChanged receives it as the last argument.
            boolean effectiveBeforeRemoval = JourneySafetyService.effectiveMark(player, slot, curioSlotName,
                    boxSlotKey);
            if (isBox) data.removeKeepsakeBoxSlot(boxSlotKey);
            else if (isCurio) data.removeKeepsakeCurioSlot(curioSlotName);
            else {
                data.removeKeepsakeSlot(slot);
                // The filled flag is dropped together with the mark, so it cannot carry over to a
                // later mark on the same slot.
                data.forgetFilledKeepsakeSlot(slot);
            }
            syncTo(player, data, capacity);
            JourneySafetyService.markChanged(player, slot, curioSlotName, boxSlotKey, false,
                    effectiveBeforeRemoval);
            sendHint(player, "gui.eden_power.keepsake.unmarked", usedSlotCount(player, data), capacity);
            return;
        }
        // Fullness counts effective marks, not stored ones. With capacity 3 and three effective
        // marks, a fourth is refused and the hint carries 3 as its count and 0 as its max.
        if (usedSlotCount(player, data) >= capacity) {
            syncTo(player, data, capacity);
            sendHint(player, "gui.eden_power.keepsake.full", capacity, 0);
            return;
        }
        if (isBox) data.addKeepsakeBoxSlot(boxSlotKey);
        else if (isCurio) data.addKeepsakeCurioSlot(curioSlotName);
        else {
            data.addKeepsakeSlot(slot);
            // At mark time an occupied slot is noted as filled and an empty one is not. For hotbar
            // slots, the item id is also remembered.
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) data.forgetFilledKeepsakeSlot(slot);
            else {
                data.noteFilledKeepsakeSlot(slot);
                if (KeepsakeHotbarMemory.isHotbar(slot))
                    data.rememberKeepsakeHotbarItem(slot, KeepsakeRefillRules.itemId(stack));
            }
        }
        syncTo(player, data, capacity);
        JourneySafetyService.markChanged(player, slot, curioSlotName, boxSlotKey, true, false);
        sendHint(player, "gui.eden_power.keepsake.marked", usedSlotCount(player, data), capacity);
    }

    /**
     * The groups are counted in the same order as everywhere else, and each later group is given
     * the sizes of the earlier ones.
     */
    public static int usedSlotCount(ServerPlayer player, KeepsakeData data) {
        List<Integer> inventory = effectiveInventoryMarks(player, data);
        List<String> curios = effectiveCurioMarks(player, data, inventory.size());
        return inventory.size() + curios.size()
                + effectiveBoxMarks(player, data, inventory.size(), curios.size()).size();
    }

    /** 即使暂停也返回等级上限，让界面能解释容量名额被保留的原因。 */
    public static int levelCapacityFor(ServerPlayer player) {
        if (player == null) return 0;
        return maxSlots(SkillCatalog.get().getSkill(SKILL_ID),
                SkillStateService.get().getPlayerSkillLevel(player, SKILL_ID));
    }

    /** 是否生效由等级驱动的容量裁决。 */
    public static List<Integer> effectiveInventoryMarks(ServerPlayer player, KeepsakeData data) {
        // This takes levelCapacityFor rather than capacityFor, so the figure comes from the
        // player's skill level, not the active level.
        return KeepsakeMarkRules.activeInventoryMarks(data.getKeepsakeSlots(), levelCapacityFor(player));
    }

    public static List<String> effectiveCurioMarks(ServerPlayer player, KeepsakeData data) {
        return effectiveCurioMarks(player, data, effectiveInventoryMarks(player, data).size());
    }

    public static List<String> effectiveCurioMarks(ServerPlayer player, KeepsakeData data,
                                                   int inventoryMarkCount) {
        int capacity = levelCapacityFor(player);
        // Only curio marks that CuriosCompat reports as present on the player take part in the
        // count.
        List<String> present = CuriosCompat.existingMarks(player, data.getKeepsakeCurioSlots());
        return KeepsakeMarkRules.activeCurioMarks(present, inventoryMarkCount, capacity);
    }

    public static List<String> effectiveBoxMarks(ServerPlayer player, KeepsakeData data,
                                                 int inventoryMarkCount, int curioMarkCount) {
        return KeepsakeMarkRules.activeBoxMarks(data.getKeepsakeBoxSlots(), inventoryMarkCount,
                curioMarkCount, levelCapacityFor(player));
    }

    /**
     * Permanently drops stored marks that fall outside the level capacity. Curio marks whose slot
     * is not currently installed are kept as they are. Box marks are trimmed against the curio
     * count recomputed after curio trimming.
     */
    public static void trimMarksToCapacity(ServerPlayer player) {
        if (player == null || player instanceof FakePlayer) return;
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        int capacity = levelCapacityFor(player);
        List<Integer> storedInventory = data.getKeepsakeSlots();
        List<Integer> activeInventory = KeepsakeMarkRules.activeInventoryMarks(storedInventory, capacity);
        boolean changed = activeInventory.size() != storedInventory.size();
        if (changed) data.replaceKeepsakeSlots(activeInventory);

        List<String> storedCurio = data.getKeepsakeCurioSlots();
        List<String> installedCurio = CuriosCompat.existingMarks(player, storedCurio);
        List<String> activeCurio = KeepsakeMarkRules.activeCurioMarks(installedCurio,
                activeInventory.size(), capacity);
        if (activeCurio.size() != installedCurio.size()) {
            Set<String> active = new HashSet<>(activeCurio);
            // A stored curio mark survives if its slot is absent right now, or if it is installed
            // and still within capacity.
            List<String> retained = storedCurio.stream()
                    .filter(slot -> !installedCurio.contains(slot) || active.contains(slot))
                    .toList();
            if (retained.size() != storedCurio.size()) {
                data.replaceKeepsakeCurioSlots(retained);
                changed = true;
            }
        }

        List<String> storedBox = data.getKeepsakeBoxSlots();
        List<String> activeBox = KeepsakeMarkRules.activeBoxMarks(storedBox, activeInventory.size(),
                effectiveCurioMarks(player, data, activeInventory.size()).size(), capacity);
        if (activeBox.size() != storedBox.size()) {
            data.replaceKeepsakeBoxSlots(activeBox);
            changed = true;
        }
    }

    /**
     * Enabling trims the marks and refreshes hotbar memory before the sync. Disabling only resyncs
     * with the current active capacity and sends the paused hint.
     */
    public static void onSkillToggled(ServerPlayer player, boolean enabled) {
        if (player == null || player instanceof FakePlayer) return;
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        if (enabled) {
            trimMarksToCapacity(player);
            refreshHotbarMemory(player, data);
        }
        syncTo(player, data, capacityFor(player));
        sendHint(player, enabled ? "gui.eden_power.keepsake.resumed"
                : "gui.eden_power.keepsake.paused", 0, 0);
    }

    public static int capacityFor(ServerPlayer player) {
        return maxSlots(SkillCatalog.get().getSkill(SKILL_ID),
                SkillStateService.get().getActiveSkillLevel(player, SKILL_ID));
    }

    /** 运行态守约必须技能开启且等级提供容量。 */
    public static boolean isProtectionActive(ServerPlayer player) {
        return !(player instanceof FakePlayer)
                && SkillCatalog.get().getSkill(SKILL_ID) != null
                && SkillStateService.get().getActiveSkillLevel(player, SKILL_ID) > 0;
    }

    /** 道具消耗到空后移除该槽标记；暂停时保留标记。 */
    public static void releaseUsedUpMarks(ServerPlayer player) {
        // This runs on every player tick through onPlayerTick and only acts for live,
        // non-spectator players while protection is active.
        if (player == null || player instanceof FakePlayer || !isProtectionActive(player)) return;
        if (!player.isAlive() || player.isSpectator()) return;
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        // When no marks are stored, the method exits before any effective-mark lists are built.
        if (data.getKeepsakeSlotCount() == 0) return;
        Inventory inventory = player.getInventory();
        List<Integer> activeMarks = effectiveInventoryMarks(player, data);
        if (activeMarks.isEmpty()) return;
        List<Integer> consumedLayers = null;
        boolean hotbarMemoryChanged = false;
        for (int slot : activeMarks) {
            // Only effective inventory marks on slots that KeepsakeMarkRules counts as direct-use
            // are examined.
            if (!KeepsakeMarkRules.isDirectUseSlot(slot)) continue;
            ItemStack current = inventory.getItem(slot);
            // Marked hotbar slots are never released here. Only the remembered item id is updated,
            // and only while the slot holds something.
            if (KeepsakeHotbarMemory.isHotbar(slot)) {
                if (!current.isEmpty()) {
                    hotbarMemoryChanged |= data.rememberKeepsakeHotbarItem(
                            slot, KeepsakeRefillRules.itemId(current));
                }
                continue;
            }
            // An occupied non-hotbar slot is flagged as filled. A later empty tick can then pass
            // that flag to shouldReleaseUsedUpMark.
            if (!current.isEmpty()) {
                data.noteFilledKeepsakeSlot(slot);
                continue;
            }
            if (KeepsakeMarkRules.shouldReleaseUsedUpMark(slot,
                    false, data.isFilledKeepsakeSlot(slot))) {
                // The list is created only on first need, so a tick that releases nothing
                // allocates nothing.
                if (consumedLayers == null) consumedLayers = new ArrayList<>(2);
                consumedLayers.add(slot);
            }
        }
        // Nothing is sent when nothing changed, so the client does not get a packet every tick.
        if (consumedLayers == null && !hotbarMemoryChanged) return;
        if (consumedLayers != null) {
            for (int slot : consumedLayers) {
                data.removeKeepsakeSlot(slot);
                data.forgetFilledKeepsakeSlot(slot);
            }
        }
        syncTo(player, data, capacityFor(player));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) releaseUsedUpMarks(player);
    }

    /** 记住已标记热栏槽当前物品的 item id。 */
    public static void refreshHotbarMemory(ServerPlayer player, KeepsakeData data) {
        // This runs at the start of every syncTo. Empty marked hotbar slots keep whatever id was
        // remembered before.
        if (!isProtectionActive(player)) return;
        boolean changed = false;
        for (int slot : effectiveInventoryMarks(player, data)) {
            if (!KeepsakeHotbarMemory.isHotbar(slot)) continue;
            ItemStack current = player.getInventory().getItem(slot);
            if (!current.isEmpty()) {
                changed |= data.rememberKeepsakeHotbarItem(
                        slot, KeepsakeRefillRules.itemId(current));
            }
        }
    }

    /**
     * Hotbar memory is refreshed first so that the payload's hotbar items are current. The used
     * count sent is the sum of the three effective lists, and the capacity is whatever the caller
     * passes.
     */
    private static void syncTo(ServerPlayer player, KeepsakeData data, int capacity) {
        refreshHotbarMemory(player, data);
        List<Integer> inventory = effectiveInventoryMarks(player, data);
        List<String> curios = effectiveCurioMarks(player, data, inventory.size());
        List<String> boxes = effectiveBoxMarks(player, data, inventory.size(), curios.size());
        PacketDistributor.sendToPlayer(player,
                new KeepsakeSlotsPayload(inventory, curios, boxes, capacity,
                        inventory.size() + curios.size() + boxes.size(),
                        data.getKeepsakeHotbarItems()));
        JourneySafetyService.checkMarks(player);
    }

    /**
     * The meaning of count and max depends on the key. For example, the full hint sends the
     * capacity and 0, while the marked and unmarked hints send used and capacity.
     */
    private static void sendHint(ServerPlayer player, String key, int count, int max) {
        PacketDistributor.sendToPlayer(player, new KeepsakeHintPayload(key, count, max));
    }

    /** 死亡时把生效标记槽中的物品暂存，留待重生后归还。 */
    public static void retainInventory(ServerPlayer player) {
        // Nothing is stored under keepInventory. Only inventory marks are handled here; curio and
        // box marks are not.
        if (!isProtectionActive(player) || player.isSpectator()) return;
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        Inventory inventory = player.getInventory();
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        List<Integer> marks = effectiveInventoryMarks(player, data);
        var saved = data.deathInventory();
        // Each occupied marked slot becomes a {slot, stack} entry added to the existing death
        // inventory list. The slot is then emptied so the stack is not also dropped.
        for (int slot : marks) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slot);
            entry.put("stack", stack.saveOptional(player.registryAccess()));
            saved.add(entry);
            InternalSlotAccess.run(player, () -> inventory.setItem(slot, ItemStack.EMPTY));
        }
        data.deathInventory(saved);
        inventory.setChanged();
    }

    /** 未被保护标记的琥珀/袖中乾坤物品立即丢弃。 */
    public static void dropUnmarkedBoxItems(ServerPlayer player) {
        // When protection is inactive the protected set stays empty, so every item in both boxes
        // is dropped.
        if (player == null || player instanceof FakePlayer || player.isSpectator()) return;
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        Set<String> protectedBoxSlots = new HashSet<>();
        if (isProtectionActive(player)) {
            List<Integer> inventoryMarks = effectiveInventoryMarks(player, data);
            List<String> curioMarks = effectiveCurioMarks(player, data, inventoryMarks.size());
            protectedBoxSlots.addAll(effectiveBoxMarks(player, data,
                    inventoryMarks.size(), curioMarks.size()));
        }
        dropUnmarkedItems(player, YearsAmberEffect.box(player).liveItems(),
                "amber", protectedBoxSlots);
        dropUnmarkedItems(player, CosmicSleeveEffect.box(player).liveItems(),
                "sleeve", protectedBoxSlots);
    }

    private static void dropUnmarkedItems(ServerPlayer player, NonNullList<ItemStack> items,
                                          String boxId, Set<String> protectedSlots) {
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            // Protection is looked up by key, built from the box id ("amber" or "sleeve") and the
            // index.
            if (stack.isEmpty() || protectedSlots.contains(KeepsakeBoxSlotKey.of(boxId, slot))) continue;
            // The origin tag is added only when DeathCrystalConfig asks for it.
            if (DeathCrystalConfig.originTagsNeeded()) CorpseCompat.tag(stack, DeathSlotOrigin.box(boxId, slot));
            // The box slot is cleared before the drop, so the stack does not end up both in the
            // box and in the world.
            items.set(slot, ItemStack.EMPTY);
            player.drop(stack, true, false);
        }
    }

    /** 死亡后克隆玩家时归还暂存的标记物品。 */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerRespawn(PlayerEvent.Clone event) {
        // Only clones caused by death restore items; dimension-change clones are skipped.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            recoverItems(player);
        }
    }

    private static void recoverItems(ServerPlayer player) {
        KeepsakeData data = player.getData(KeepsakeData.DATA);
        ListTag saved = data.takeDeathInventory();
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), entry.getCompound("stack"));
            // Entries that parse to an empty stack are skipped.
            if (stack.isEmpty()) continue;
            // If the slot entry is missing, outside 0..40, or already occupied on the new body,
            // the stack goes through placeItemBackInInventory instead.
            int slot = entry.contains("slot", Tag.TAG_INT) ? entry.getInt("slot") : -1;
            if (slot < 0 || slot > MAX_INVENTORY_SLOT || !player.getInventory().getItem(slot).isEmpty()) {
                player.getInventory().placeItemBackInInventory(stack);
            } else {
                InternalSlotAccess.run(player,
                        () -> player.getInventory().setItem(slot, stack));
            }
        }
        player.getInventory().setChanged();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The same recovery also runs at login for live players.
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) recoverItems(player);
    }

    @SubscribeEvent
    public static void onRespawnComplete(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // After respawn the client receives a fresh copy of the marks and the current active
            // capacity.
            syncTo(player, player.getData(KeepsakeData.DATA), capacityFor(player));
        }
    }
}
