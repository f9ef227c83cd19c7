/*
 * Decides on each client tick whether the player is observing through a spyglass and sends only
 * changes of that state, plus a repeat every ten ticks while active. State is bound to the current
 * connection, level and player objects. When any of them changes, a pending active state is
 * withdrawn if the connection is still the same, and everything resets. Besides a spyglass in use,
 * scoping can come from the Spyglass Improvements shortcut key, which is looked up once by
 * reflection and disabled for good on any failure.
 */
package com.dalbenia.edenpower.codex.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/** 瞄准状态组合器,只保留状态变化和低频保活。 */
public final class ClientObservationScope {
    private static final int HEARTBEAT_TICKS = 10;
    private static ClientPacketListener connection;
    private static ClientLevel level;
    private static LocalPlayer player;
    private static boolean sentActive;
    private static int heartbeat;
    private static boolean resolved;
    private static Field shortcut;

    private ClientObservationScope() {}

    public static void tick(final boolean supported, final Consumer<Boolean> sender) {
        final Minecraft mc = Minecraft.getInstance();
        if (connection != mc.getConnection() || level != mc.level || player != mc.player) {
            // A final false is sent only over the same connection, since a new or closed
            // connection never received the true.
            if (sentActive && connection == mc.getConnection() && supported) sender.accept(false);
            clear();
            connection = mc.getConnection();
            level = mc.level;
            player = mc.player;
        }
        if (!supported || connection == null || level == null || player == null) {
            clear();
            return;
        }
        final boolean active = isScoping();
        // While active, heartbeat counts up and a repeat true goes out on the tenth tick; any
        // state change is sent at once and resets the count.
        if (active != sentActive || active && ++heartbeat >= HEARTBEAT_TICKS) {
            sender.accept(active);
            sentActive = active;
            heartbeat = 0;
        }
    }

    public static boolean isScoping() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()
                || mc.player.isSpectator() || mc.player.isSleeping()
                || mc.screen != null || mc.isPaused() || !mc.isWindowActive()) return false;
        if (mc.player.isUsingItem() && mc.player.getUseItem().is(Items.SPYGLASS)) return true;
        // 未使用物品却处于举镜状态时, 按 Spyglass Improvements 的快捷键是否按下判断.
        if (mc.player.isUsingItem() || !mc.player.isScoping()) return false;
        resolveShortcut();
        if (shortcut == null) return false;
        try {
            return shortcut.get(null) instanceof KeyMapping key && key.isDown();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disableShortcut(failure);
            return false;
        }
    }

    private static void resolveShortcut() {
        // resolved is set before the lookup, so an absent mod or a failed lookup is never tried
        // again.
        if (resolved) return;
        resolved = true;
        if (!ModList.get().isLoaded("spyglass_improvements")) return;
        try {
            final Class<?> owner = Class.forName(
                    "me.juancarloscp52.spyglass_improvements.client.SpyglassImprovementsClient");
            shortcut = owner.getField("useSpyglass");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            disableShortcut(failure);
        }
    }

    /**
     * With shortcut null, isScoping returns false for the shortcut path from then on, while an
     * actively used spyglass is still detected.
     */
    private static void disableShortcut(final Throwable failure) {
        shortcut = null;
        LogUtils.getLogger().warn("图鉴无法读取 Spyglass Improvements 快捷举镜状态，手持观察不受影响",
                failure);
    }

    public static void clear() {
        connection = null;
        level = null;
        player = null;
        sentActive = false;
        heartbeat = 0;
    }
}
