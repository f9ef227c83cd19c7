/*
 * Decides which entity types count as protected bosses, and stops the restricted containment perk
 * from applying to them. blocks combines the perk check with a registry lookup, and that lookup
 * ends in isProtected, which defers to isProtectedId. A type is protected if it is in either of
 * two entity tags or is one of four fixed vanilla ids.
 */
package com.dalbenia.edenpower.codex.util;

import com.dalbenia.edenpower.codex.data.perk.Perk;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class CodexBossRules {
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    private static final TagKey<EntityType<?>> PROTECTED = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", "codex_boss_protected"));

    private CodexBossRules() {
    }

    public static boolean isProtected(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Tag membership is passed as a flag, so isProtectedId can also be called with only an id
        // and a precomputed answer.
        return isProtectedId(id, type.is(BOSSES) || type.is(PROTECTED));
    }

    public static boolean isProtectedId(ResourceLocation id, boolean protectedTag) {
        if (protectedTag) {
            return true;
        }
        // This is reached only when no tag matched: minecraft:warden gives true, but a path of
        // "wither" in any other namespace gives false.
        return id.getNamespace().equals("minecraft") && switch (id.getPath()) {
            case "ender_dragon", "wither", "warden", "elder_guardian" -> true;
            default -> false;
        };
    }

    public static boolean isRestrictedPerk(Perk<?> perk) {
        ResourceLocation id = perk.getId();
        return id.getNamespace().equals("eden_power") && id.getPath().equals("containment");
    }

    public static boolean blocks(Perk<?> perk, ResourceLocation mob) {
        // An id missing from the entity registry makes getOptional empty, so the result is false
        // and unknown mobs are not blocked.
        return isRestrictedPerk(perk) && BuiltInRegistries.ENTITY_TYPE.getOptional(mob).map(CodexBossRules::isProtected).orElse(false);
    }
}
