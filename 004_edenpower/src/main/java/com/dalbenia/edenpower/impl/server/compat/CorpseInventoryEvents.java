/*
 * Tracks, for each server player, which inventory slots hold stacks carrying a death-slot origin
 * tag, and hands those slots to CorpseCompat.restoreTaggedSlot at the end of each server tick. A
 * Watcher is attached on login and respawn, replacing any earlier one. It listens to the player's
 * inventory menu and to every container menu the player opens. It is detached when the old entity
 * is cloned or the player logs out. Per-server RuntimeState, reached through SpellRuntime, holds
 * the player-to-watcher map and the set of watchers with pending slots, and it is closed on server
 * stop. Slots are queued from listener callbacks and from full inventory rescans, and the actual
 * restoring is deferred to tick end.
 */
package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 监听玩家背包里哪些槽位的物品带有死亡槽位来源标记，
 * 并在服务器 tick 结束时尝试把它们放回原槽位。
 */
@EventBusSubscriber(modid = "eden_power")
public final class CorpseInventoryEvents {

    /**
     * watchers is keyed by object identity, so an old and a new entity of the same player are
     * distinct keys. ready is a LinkedHashSet, so a watcher recorded many times within one tick is
     * queued once, in first-recorded order.
     */
    private static final class RuntimeState {
        final Map<ServerPlayer, Watcher> watchers = new IdentityHashMap<>();
        final Set<Watcher> ready = new LinkedHashSet<>();

        /**
         * Removes each watcher's slot listeners from its menus before dropping all references.
         */
        void close() {
            for (Watcher watcher : watchers.values()) {
                watcher.close();
            }
            watchers.clear();
            ready.clear();
        }
    }

    /**
     * Only attach reaches the state through SpellRuntime.get. Every other handler uses peek and
     * treats a null result as nothing to do.
     */
    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
        new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::close);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    private CorpseInventoryEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attach(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attach(player);
        }
    }

    /** 旧玩家实体被克隆替换时解除它的监听。 */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Detaches the original entity. The new entity gets its own watcher on respawn or login.
        if (event.getOriginal() instanceof ServerPlayer player) {
            detach(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            detach(player);
        }
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        // Registering on the newly opened container lets changes made through it be seen while it
        // is open.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final RuntimeState runtime = peek(player);
        final Watcher watcher = runtime == null ? null : runtime.watchers.get(player);
        if (watcher != null) {
            watcher.watch(event.getContainer());
        }
    }

    /**
     * 窗口关闭时停止监听该容器，并重新扫描一遍背包。
     */
    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final RuntimeState runtime = peek(player);
        final Watcher watcher = runtime == null ? null : runtime.watchers.get(player);
        if (watcher == null) {
            return;
        }
        watcher.unwatch(event.getContainer());
        // A full rescan after closing catches tagged stacks that reached the inventory through the
        // closed container after its listener was removed.
        watcher.seed();
    }

    /**
     * 每个服务器 tick 结束时统一处理已记录的槽位。
     */
    @SubscribeEvent
    public static void afterServerTick(ServerTickEvent.Post event) {
        final RuntimeState runtime = peek(event.getServer());
        if (runtime == null || runtime.ready.isEmpty()) {
            return;
        }

        // Snapshots and clears ready before processing. Any watcher queued while the batch runs
        // lands in the next tick's batch instead of changing the set being iterated.
        final Watcher[] batch = runtime.ready.toArray(Watcher[]::new);
        runtime.ready.clear();
        for (Watcher watcher : batch) {
            // 取出并清空待处理的槽位
            final int[] slots = watcher.pending.drain();
            // 已被替换或移除的监听器不再处理
            if (runtime.watchers.get(watcher.player) != watcher) {
                continue;
            }
            for (int slot : slots) {
                CorpseCompat.restoreTaggedSlot(watcher.player, slot);
            }
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        final RuntimeState runtime = peek(event.getServer());
        if (runtime != null) {
            // Removes every listener and clears both collections so no watcher outlives the
            // server.
            runtime.close();
        }
    }


    /**
     * Watchers exist only when a grave mod is loaded and only for real players, never for
     * FakePlayer.
     */
    private static void attach(ServerPlayer player) {
        if (!CorpseCompat.isPresent() || player instanceof FakePlayer) {
            return;
        }
        // Detaching first means a second login or respawn for the same entity never leaves two
        // listeners on its menus.
        detach(player);
        final RuntimeState runtime = state(player);
        final Watcher watcher = new Watcher(runtime, player);
        runtime.watchers.put(player, watcher);
        watcher.watch(player.inventoryMenu);
        // When containerMenu is the same object as inventoryMenu, the identity set in watch
        // rejects the second add, so the listener is registered once.
        watcher.watch(player.containerMenu);
        // 扫描一次背包中已有的标记
        watcher.seed();
    }

    /**
     * Pending slots of the removed watcher are discarded, and it is taken out of ready so the next
     * tick does not process it.
     */
    private static void detach(ServerPlayer player) {
        final RuntimeState runtime = peek(player);
        if (runtime == null) {
            return;
        }
        final Watcher watcher = runtime.watchers.remove(player);
        if (watcher == null) {
            return;
        }
        watcher.close();
        runtime.ready.remove(watcher);
    }

    /**
     * 监听玩家打开的容器菜单，记录带有来源标记的背包槽位。
     */
    private static final class Watcher implements ContainerListener {

        private final RuntimeState runtime;
        private final ServerPlayer player;
        private final PendingInventorySlots pending;
        /** 按身份比较容器菜单。 */
        private final Set<AbstractContainerMenu> menus =
            Collections.newSetFromMap(new IdentityHashMap<>());

        private Watcher(RuntimeState runtime, ServerPlayer player) {
            this.runtime = runtime;
            this.player = player;
            // Sized once from the inventory size at construction. Slot indexes passed to mark come
            // from that same inventory.
            this.pending = new PendingInventorySlots(player.getInventory().getContainerSize());
        }

        private void watch(AbstractContainerMenu menu) {
            // The add result guards against registering this listener twice on one menu.
            if (menus.add(menu)) {
                menu.addSlotListener(this);
            }
        }

        /** 常驻的 inventoryMenu 保持监听，其他容器关闭时移除监听器。 */
        private void unwatch(AbstractContainerMenu menu) {
            if (menu == player.inventoryMenu) {
                return;
            }
            if (menus.remove(menu)) {
                menu.removeSlotListener(this);
            }
        }

        /**
         * Unregisters from every watched menu, the inventory menu included, so a closed watcher
         * receives no more callbacks.
         */
        private void close() {
            for (AbstractContainerMenu menu : menus) {
                menu.removeSlotListener(this);
            }
            menus.clear();
        }

        private void seed() {
            final Inventory inventory = player.getInventory();
            // Covers every inventory slot. record ignores untagged ones.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                record(slot, inventory.getItem(slot));
            }
        }

        /**
         * A slot stays pending even if its stack later loses the tag. restoreTaggedSlot rereads
         * the stack and returns when it finds no origin.
         */
        private void record(int slot, ItemStack stack) {
            if (CorpseCompat.originOf(stack) == null) {
                return;
            }
            pending.mark(slot);
            if (!this.pending.isEmpty()) {
                this.runtime.ready.add(this);
            }
        }

        @Override
        public void slotChanged(AbstractContainerMenu menu, int index, ItemStack stack) {
            // index is a menu-slot index, not an inventory index, so it is checked against the
            // menu's slot list.
            if (index < 0 || index >= menu.slots.size()) {
                return;
            }
            // 只处理属于玩家背包的槽位，按背包内索引记录
            final Slot slot = menu.getSlot(index);
            if (slot.container != player.getInventory()) {
                return;
            }
            // Converts to the inventory index. For example, in the player inventory menu the first
            // hotbar slot has menu index 36 but inventory slot 0.
            record(slot.getContainerSlot(), stack);
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int index, int value) {
        }

    }
}
