/*
 * Wraps Entity.load and Entity.saveWithoutId for server-side players with PlayerFormatGuard calls.
 * beginLoad runs before the tag is read and finishLoad after it; requireWritable runs before a
 * save and finishSave, with the produced tag, after it. Non-player entities and client-side
 * players skip every hook.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class PlayerStateFormatMixin {

    @Inject(method = "load", at = @At("HEAD"))
    private void edenpower$validate(final CompoundTag tag, final CallbackInfo ci) {
        // The pattern match both filters to players and binds the variable, so non-player entities
        // return before level() is ever consulted.
        if (!((Object) this instanceof Player player) || player.level().isClientSide()) return;
        PlayerFormatGuard.beginLoad(player, tag);
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void edenpower$verifyLoaded(final CompoundTag tag, final CallbackInfo ci) {
        if (!((Object) this instanceof Player player) || player.level().isClientSide()) return;
        PlayerFormatGuard.finishLoad(player, tag);
    }

    @Inject(method = "saveWithoutId", at = @At("HEAD"))
    private void edenpower$rejectSave(final CompoundTag legacy, final CallbackInfoReturnable<CompoundTag> callback) {
        if (!((Object) this instanceof Player player) || player.level().isClientSide()) return;
        PlayerFormatGuard.requireWritable(player);
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void edenpower$stamp(final CompoundTag legacy, final CallbackInfoReturnable<CompoundTag> callback) {
        if (!((Object) this instanceof Player player) || player.level().isClientSide()) return;
        // getReturnValue is the compound vanilla just filled, handed to finishSave so the guard
        // can act on the finished save data.
        PlayerFormatGuard.finishSave(player, callback.getReturnValue());
    }
}
