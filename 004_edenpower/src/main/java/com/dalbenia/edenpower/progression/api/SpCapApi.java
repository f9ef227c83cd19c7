/*
 * Public entry point for the SP cap, where each method forwards unchanged to SpCapService.
 * registerBonus hands it a per-player integer provider under a source id, while cap, refresh and
 * available pass straight through.
 */
package com.dalbenia.edenpower.progression.api;

import com.dalbenia.edenpower.impl.progression.SpCapService;

import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SpCapApi {
    private SpCapApi() { }

    public static void registerBonus(ResourceLocation sourceId, ToIntFunction<ServerPlayer> provider) {
        SpCapService.register(sourceId, provider);
    }

    public static int cap(ServerPlayer player) {
        return SpCapService.cap(player);
    }

    public static void refresh(ServerPlayer player) {
        SpCapService.refresh(player);
    }

    public static boolean available() {
        return SpCapService.available();
    }
}
