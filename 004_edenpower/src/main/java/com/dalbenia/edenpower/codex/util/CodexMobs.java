/*
 * Decides whether a mob id is eligible for codex tracking and caches the answer in a separate map
 * for each logical side, so server and client results never share entries. isTracked uses
 * isQuestNpc as one of its exclusions. Each cache is a plain HashMap that is emptied in one go
 * when it fills.
 */
package com.dalbenia.edenpower.codex.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.fml.LogicalSide;

public final class CodexMobs {
    private static final int MAX_CACHE_SIZE = 4096;
    private static final Map<ResourceLocation, Boolean> SERVER_VALIDITY = new HashMap<>();
    private static final Map<ResourceLocation, Boolean> CLIENT_VALIDITY = new HashMap<>();

    private CodexMobs() {
    }

    public static boolean isQuestNpc(ResourceLocation mob) {
        return "eden_quests".equals(mob.getNamespace()) && switch (mob.getPath()) {
            case "quest_giver", "house_resident", "eden_blacksmith", "challenger", "eden_mentor" -> true;
            default -> false;
        };
    }

    public static boolean isTracked(ResourceLocation mob, LogicalSide side) {
        Map<ResourceLocation, Boolean> validity = side.isServer() ? SERVER_VALIDITY : CLIENT_VALIDITY;
        // A cached false is returned the same way as a cached true, because negative answers are
        // stored too.
        Boolean result = validity.get(mob);
        if (result != null) {
            return result;
        }

        // The id is rejected if it is not registered, is a listed quest NPC, is the player or is
        // the armor stand. A MISC-category type passes only if it has a default attribute
        // supplier, while a type in any other category passes without one.
        boolean valid =
                BuiltInRegistries.ENTITY_TYPE.containsKey(mob)
                        && !isQuestNpc(mob)
                        && BuiltInRegistries.ENTITY_TYPE.get(mob) instanceof EntityType<?> entityType
                        && entityType != EntityType.PLAYER
                        && entityType != EntityType.ARMOR_STAND
                        && (entityType.getCategory() != MobCategory.MISC || DefaultAttributes.hasSupplier(entityType));

        // Once 4096 ids are cached, the whole map is cleared before the insert, so it never
        // exceeds 4096 entries and earlier ids are worked out again on their next lookup.
        if (validity.size() >= MAX_CACHE_SIZE) {
            validity.clear();
        }
        validity.put(mob, valid);
        return valid;
    }
}
