/*
 * Rechecks, on the server, the player-action and creative-slot packets against the same
 * KeepsakeTransfers rules the client uses. Each handler first moves itself onto the server thread
 * and then asks KeepsakeTransfers whether the packet is blocked. If it is, the handler resyncs the
 * player and cancels the vanilla handler, so the write never reaches the inventory.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeTransfers;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在服务端权威层再次校验快捷键/创造写入，避免仅依赖客户端校验而被绕过。
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class KeepsakePacketListenerMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * 对应 {@code ServerGamePacketListenerImpl.handlePlayerAction}。
     * 鉴权结果与 {@link KeepsakeTransfers} 共用，本 Mixin 只接入服务端包边界。
     */
    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void eden$validateHandAction(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        // ensureRunningOnSameThread reschedules the packet onto the server thread and throws to
        // abort this network-thread call. The checks below therefore only run on the main thread,
        // just as vanilla's handler does at its start.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.serverLevel());
        // Only offhand swaps and drops are checked. Drops test the currently selected hotbar
        // index, because that is the stack a drop packet removes; every other action, such as
        // digging, yields false.
        boolean denied = switch (packet.getAction()) {
            case SWAP_ITEM_WITH_OFFHAND -> KeepsakeTransfers.handExchangeBlocked(player);
            case DROP_ITEM, DROP_ALL_ITEMS -> KeepsakeTransfers.reserved(player, player.getInventory().selected);
            default -> false;
        };
        if (denied) {
            // Resync comes before cancelling. Once cancelled at HEAD, the vanilla handler sends
            // nothing back, so this is the only reply the client gets.
            KeepsakeTransfers.resync(player);
            ci.cancel();
        }
    }

    /**
     * 对应 {@code ServerGamePacketListenerImpl.handleSetCreativeModeSlot}。
     * HEAD + 可取消注入：校验失败时补发权威槽位，然后阻止原方法接受该写入。
     */
    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void eden$validateCreativeWrite(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.serverLevel());
        // Both the slot number and the incoming stack are passed, so the check can depend on what
        // would land in the slot as well as where.
        if (KeepsakeTransfers.creativeWriteBlocked(player, packet.slotNum(), packet.itemStack())) {
            KeepsakeTransfers.resync(player);
            ci.cancel();
        }
    }
}
