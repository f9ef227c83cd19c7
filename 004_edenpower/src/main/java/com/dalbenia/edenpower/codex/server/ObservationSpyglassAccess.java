/*
 * Reports whether a player carries a spyglass. It checks the main inventory, then the offhand,
 * then an optional Eden Storage camping-gear slot, then optional Curios slots. Both optional paths
 * are reached by reflection; each is looked up once, on first use, behind its own flag. On any
 * lookup or call failure, that path's method handles are nulled and a warning is logged, so the
 * path stays off until restart while the other checks keep working.
 */
package com.dalbenia.edenpower.codex.server;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * 检测玩家是否携带望远镜；Eden Storage 与 Curios 通过反射可选接入。
 */
final class ObservationSpyglassAccess {

    /**
     * Set once the Curios lookup has been tried, so a failed lookup is not retried.
     */
    private static boolean resolved;
    /**
     * Set once the Eden Storage lookup has been tried, so a failed lookup is not retried.
     */
    private static boolean storageResolved;
    /**
     * Read from the storage mod's SPYGLASS_SLOT constant and passed to hasStoredTool.
     */
    private static int spyglassSlot;
    /**
     * A null value means the Curios path is off, whether Curios is absent, the lookup failed or a
     * call failed.
     */
    private static Method getInventory;
    private static Method findFirst;
    private static Method hasStoredTool;
    private ObservationSpyglassAccess() {}

    /**
     * 依次检查背包、副手、Eden Storage 露营装备及 Curios 饰品槽中的望远镜。
     *
     * @param player 被检测的玩家
     * @return 是否携带望远镜
     */
    static boolean hasSpyglass(ServerPlayer player) {
        // The items list holds only the main inventory and hotbar, so the offhand is checked
        // separately below.
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && stack.is(Items.SPYGLASS)) {
                return true;
            }
        }
        if (player.getOffhandItem().is(Items.SPYGLASS)) {
            return true;
        }
        if (hasCampingSpyglass(player)) {
            return true;
        }
        resolveCurios();
        if (getInventory == null) {
            return false;
        }
        try {
            // Both methods return Optional: getCuriosInventory is static, and findFirstCurio is
            // called on the handler it yields.
            Optional<?> inventory = (Optional<?>) getInventory.invoke(null, player);
            return inventory.isPresent()
                    && ((Optional<?>) findFirst.invoke(inventory.get(), Items.SPYGLASS)).isPresent();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disableCurios(failure);
            return false;
        }
    }

    private static boolean hasCampingSpyglass(ServerPlayer player) {
        if (!storageResolved) {
            // The flag is set before the lookup, so a failed attempt is not repeated on later
            // calls.
            storageResolved = true;
            if (ModList.get().isLoaded("eden_storage")) {
                try {
                    Class<?> access = Class.forName("com.dalbenia.eden.storage.CampingAccess");
                    Class<?> menu = Class.forName("com.dalbenia.eden.storage.CampingGearMenu");
                    spyglassSlot = menu.getField("SPYGLASS_SLOT").getInt(null);
                    hasStoredTool = access.getMethod("hasStoredTool", Player.class, Item.class, int.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    disableStorage(failure);
                }
            }
        }
        if (hasStoredTool == null) {
            return false;
        }
        try {
            // A null or non-Boolean result counts as no spyglass.
            return Boolean.TRUE.equals(hasStoredTool.invoke(null, player, Items.SPYGLASS, spyglassSlot));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disableStorage(failure);
            return false;
        }
    }

    private static void disableStorage(Throwable failure) {
        // storageResolved stays true, so this path stays off after a failure.
        hasStoredTool = null;
        LogUtils.getLogger().warn("图鉴无法读取 Eden Storage 露营望远镜，已关闭该可选路径；普通背包及 Curios 望远镜不受影响", failure);
    }

    private static void resolveCurios() {
        if (resolved) {
            return;
        }
        resolved = true;
        if (!ModList.get().isLoaded("curios")) {
            return;
        }
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> handler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            findFirst = handler.getMethod("findFirstCurio", Item.class);
            getInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disableCurios(failure);
        }
    }

    private static void disableCurios(Throwable failure) {
        // resolved stays true, so resolveCurios will not look the methods up again.
        getInventory = null;
        findFirst = null;
        LogUtils.getLogger().warn("图鉴快捷举镜无法读取 Curios，已关闭饰品槽校验；背包及手持望远镜不受影响", failure);
    }
}
