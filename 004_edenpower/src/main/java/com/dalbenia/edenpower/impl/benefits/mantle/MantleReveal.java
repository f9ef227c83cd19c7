/*
 * Starts a mantle reveal by sending the player's client a payload with the dimension id and the
 * packed block position. Nothing is sent when the player stands outside build height or the world
 * border.
 */
package com.dalbenia.edenpower.impl.benefits.mantle;

import com.dalbenia.edenpower.network.mantle.SMantleRevealStartPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MantleReveal {
	public static void start(ServerPlayer player) {
		if (player.level().isOutsideBuildHeight(player.blockPosition())
				|| !player.level().getWorldBorder().isWithinBounds(player.blockPosition()))
			return;
		PacketDistributor.sendToPlayer(player,
				new SMantleRevealStartPayload(player.level().dimension().location().toString(),
						player.blockPosition().asLong()));
	}

	private MantleReveal() {
	}
}
