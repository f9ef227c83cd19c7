/*
 * Picks the resource IDs for the eating-speed and villager-reputation attributes. When the
 * Artifacts mod is loaded it returns that mod's IDs, and otherwise it returns the IDs of
 * attributes registered by this mod. Both getters go through one cached loaded check.
 */
package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Artifacts 的兼容入口。加载该模组时使用它的属性 ID；
 * 未加载该模组时仍使用本模组内建注册的属性。
 */
public final class ArtifactsCompat {

    public static final String MOD_ID = "artifacts";

    private ArtifactsCompat() {
    }

    public static final ResourceLocation ARTIFACTS_EATING_SPEED =
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "generic.eating_speed");

    public static final ResourceLocation ARTIFACTS_VILLAGER_REPUTATION =
        ResourceLocation.fromNamespaceAndPath(MOD_ID, "player.villager_reputation");

    /**
     * Stays null until ModList is available. While ModList.get() returns null, isLoaded answers
     * false without caching, so a later call asks again.
     */
    private static Boolean loaded;

    public static boolean isLoaded() {
        if (loaded == null) {
            final ModList mods = ModList.get();
            if (mods == null) {
                return false;
            }
            loaded = mods.isLoaded(MOD_ID);
        }
        return loaded;
    }

    public static ResourceLocation eatingSpeedAttribute() {
        return isLoaded() ? ARTIFACTS_EATING_SPEED : AttributeRegistry.EATING_SPEED.getId();
    }

    public static ResourceLocation villagerReputationAttribute() {
        return isLoaded() ? ARTIFACTS_VILLAGER_REPUTATION : AttributeRegistry.VILLAGER_REPUTATION.getId();
    }
}
