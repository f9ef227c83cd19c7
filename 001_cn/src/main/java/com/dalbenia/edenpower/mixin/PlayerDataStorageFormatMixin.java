/*
 * After vanilla loads a player's saved data, checks the result on the server side. A returned tag
 * goes to LegacyPlayerData.validateContainers; an empty result while the player's file is still on
 * disk counts as a failed read. Any runtime failure is passed with the player to
 * PlayerFormatGuard.reject and then rethrown, so the load call itself fails.
 */
package com.dalbenia.edenpower.mixin;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Validates player data read from disk and rejects the player when an existing file could not be read completely.
 */
@Mixin(PlayerDataStorage.class)
public abstract class PlayerDataStorageFormatMixin
{
	@Shadow(remap = false)
	public abstract File getPlayerDir();

	@Inject(method = "load(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;)Ljava/util/Optional;",
		at = @At("RETURN"))
	private void edenpower$verifyRead(Player player, String suffix, CallbackInfoReturnable<Optional<CompoundTag>> cir)
	{
		if (player.level().isClientSide())
		{
			return;
		}
		try
		{
			Optional<CompoundTag> result = cir.getReturnValue();
			if (result.isPresent())
			{
				LegacyPlayerData.validateContainers(result.get());
			}
			else if (!Files.notExists(getPlayerDir().toPath().resolve(player.getStringUUID() + suffix),
				LinkOption.NOFOLLOW_LINKS))
			{
				// Reached when nothing was loaded but the file is not confirmed absent: a file
				// that exists, or whose existence cannot be determined, is treated as unreadable
				// rather than as a new player.
				throw new IllegalStateException("玩家数据文件存在但无法完整读取："
					+ player.getStringUUID() + suffix);
			}
		}
		catch (RuntimeException failure)
		{
			PlayerFormatGuard.reject(player, failure);
			// Rethrowing after reject makes the failure escape load.
			throw failure;
		}
	}
}
