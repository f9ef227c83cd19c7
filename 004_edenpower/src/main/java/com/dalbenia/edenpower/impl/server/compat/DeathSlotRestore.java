package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.impl.keepsakelock.DeathSlotOrigin;
import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * 把带死亡来源标记的物品放回死亡时的槽位：背包槽、岁月琥珀/袖里乾坤盒槽或 Curios 槽。
 */
public final class DeathSlotRestore {

    private DeathSlotRestore() {
    }

    /**
     * True only when the whole stack now sits at its origin, without the origin tag. The passed
     * stack is never changed, so on false the caller still holds it as it was.
     */
    public static boolean place(ServerPlayer player, String origin, ItemStack stack) {
        DeathSlotOrigin.Parsed parsed = DeathSlotOrigin.parse(origin);
        if (player == null || parsed == null || stack == null || stack.isEmpty()) {
            return false;
        }
        ItemStack clean = stack.copy();
        clean.remove(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
        if (parsed.isInventory()) {
            Inventory inventory = player.getInventory();
            return put(player, inventory, parsed.inventorySlot(), clean);
        }
        if (parsed.isBox()) {
            String box = KeepsakeBoxSlotKey.boxOf(parsed.boxKey());
            Container container = KeepsakeBoxSlotKey.AMBER.equals(box)
                    ? YearsAmberEffect.box(player) : CosmicSleeveEffect.box(player);
            return put(player, container, KeepsakeBoxSlotKey.slotOf(parsed.boxKey()), clean);
        }
        return CuriosCompat.tryPlace(player, parsed.curio(), clean);
    }

    /**
     * Only an empty slot is used. The slot is read back, because a box rejects locked slots and
     * the amber box takes tools only, both without saying so.
     */
    private static boolean put(ServerPlayer player, Container container, int slot, ItemStack stack) {
        if (slot < 0 || slot >= container.getContainerSize() || !container.getItem(slot).isEmpty()) {
            return false;
        }
        InternalSlotAccess.run(player, () -> container.setItem(slot, stack));
        if (container.getItem(slot) != stack) {
            return false;
        }
        container.setChanged();
        return true;
    }
}
