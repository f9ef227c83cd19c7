/*
 * Runs on the client when Sable's stop-tracking packet for a sub-level is handled. It cancels
 * handling when SoulHomecomingSableGuard.ignoreStop accepts the current client level and the
 * packet's plot coordinate. Otherwise the packet is handled normally.
 */
package com.dalbenia.edenpower.mixin.compat.sable;

import com.dalbenia.edenpower.impl.client.SoulHomecomingSableGuard;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels stop-tracking packets that the homecoming guard says to ignore. */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket",
        remap = false)
public abstract class HomecomingStopTrackingMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void edenPower$protectArrival(CallbackInfo ci) {
        ClientLevel level = Minecraft.getInstance().level;
        // The cast through Object gives access to the packet's own accessor; at runtime this is
        // the packet being handled.
        ClientboundStopTrackingSubLevelPacket packet =
                (ClientboundStopTrackingSubLevelPacket) (Object) this;
        // With no client level loaded the packet always proceeds; cancelling at HEAD skips the
        // whole handle body.
        if (level != null && SoulHomecomingSableGuard.ignoreStop(level, packet.plotCoordinate())) {
            ci.cancel();
        }
    }
}
