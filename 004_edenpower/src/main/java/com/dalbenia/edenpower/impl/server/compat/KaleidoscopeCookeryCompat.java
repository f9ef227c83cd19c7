/*
 * Links the kaleidoscope_cookery mod to identity experience. isLoaded tells callers whether that
 * mod is present, and awardCook forwards the dishes a server player took to
 * IdentityEvents.onDishTaken.
 */
package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.impl.server.events.IdentityEvents;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * 万相厨房（kaleidoscope_cookery）的入口：取餐成功后按烹饪奖励身份经验。
 */
public final class KaleidoscopeCookeryCompat {

    private static final String MOD_ID = "kaleidoscope_cookery";

    private KaleidoscopeCookeryCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Only a server player earns the award; other entities taking dishes do not.
     */
    public static void awardCook(LivingEntity user, List<ItemStack> dishes) {
        // Any other LivingEntity, including a player that is not a ServerPlayer, is ignored.
        if (user instanceof ServerPlayer player) {
            IdentityEvents.onDishTaken(player, dishes);
        }
    }
}
