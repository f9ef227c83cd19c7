/*
 * Single-method predicate deciding, for a given player, whether water walking is blocked.
 */
package com.dalbenia.edenpower.api.interfaces;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface IWaterWalkingGate {
    boolean blocksWaterWalking(@NotNull Player player);
}
