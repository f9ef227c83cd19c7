/*
 * Guards player data file I/O. Saves are skipped for players that PlayerFormatGuard reports as
 * rejected, and accepted saves are bracketed by BenefitPlayerFile.beginSave and endSave. After a
 * server-side load, a compound that was read is checked by LegacyPlayerData.validateContainers,
 * and an empty result whose file still exists counts as a failure. Any failure marks the player as
 * rejected and is rethrown.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.impl.persistence.BenefitPlayerFile;
import com.dalbenia.edenpower.impl.persistence.PlayerFormatGuard;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerDataStorage.class)
public abstract class PlayerDataStorageFormatMixin {

    @Shadow(remap = false)
    public abstract File getPlayerDir();

    /**
     * Cancelling at HEAD means nothing is written for a rejected player. endSave is not called
     * either, because the RETURN hook never runs for a method cancelled this way.
     */
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void edenpower$beginSave(final Player player, final CallbackInfo ci) {
        if (PlayerFormatGuard.rejected(player)) {
            ci.cancel();
            return;
        }
        BenefitPlayerFile.beginSave(player);
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void edenpower$endSave(final Player player, final CallbackInfo ci) {
        BenefitPlayerFile.endSave(player);
    }

    @Inject(method = "load(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;)Ljava/util/Optional;",
            at = @At("RETURN"))
    private void edenpower$verifyRead(final Player player, final String fileSuffix,
                                      final CallbackInfoReturnable<Optional<CompoundTag>> callback) {
        // Client-side players are not checked.
        if (player.level().isClientSide()) {
            return;
        }
        try {
            final Optional<CompoundTag> loaded = callback.getReturnValue();
            // Example: a missing file gives an empty Optional and notExists true, so nothing is
            // thrown. An existing file that yields nothing gives notExists false and throws. With
            // NOFOLLOW_LINKS, a symlink counts as existing even when its target is gone.
            if (loaded.isPresent()) {
                LegacyPlayerData.validateContainers(loaded.get());
            } else if (!Files.notExists(this.getPlayerDir().toPath().resolve(player.getStringUUID() + fileSuffix),
                    LinkOption.NOFOLLOW_LINKS)) {
                // The file is present but nothing could be read from it.
                throw new IllegalStateException("玩家数据文件存在但无法完整读取：" + player.getStringUUID() + fileSuffix);
            }
        } catch (final RuntimeException failure) {
            // The rejection is recorded before rethrowing, and exceptions from validateContainers
            // take this same path.
            PlayerFormatGuard.reject(player, failure);
            throw failure;
        }
    }
}
