/*
 * Holds the bestiary category filter chosen on the client and tests mobs against it. select stores
 * the chosen id in one static field shared by every caller, falling back to "all" for any id
 * outside the eight options, so matches only ever sees a known value. matches answers all,
 * favorites and the two point filters directly, and classifies the mob's registered entity type
 * through category for the rest.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.BestiaryFavoriteTools;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

// 图鉴生物的分类筛选：当前选中的分类及生物是否匹配。
public final class CodexCategories {
    private static final List<ContentCategory> OPTIONS = List.of(
            ContentCategory.of("all"),
            ContentCategory.of("favorites"),
            ContentCategory.of("has_points"),
            ContentCategory.of("no_points"),
            ContentCategory.of("hostile"),
            ContentCategory.of("passive"),
            ContentCategory.of("neutral"),
            ContentCategory.of("boss"));
    /**
     * Entity-type tag c:bosses; a type in this tag is classed as boss even when MobText.isBoss
     * says no.
     */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    private static String selected = "all";

    private CodexCategories() {
    }

    public static List<ContentCategory> options() {
        return OPTIONS;
    }

    public static String selected() {
        return selected;
    }

    public static void select(String id) {
        // Example: select("boss") keeps "boss", while select("xyz") resets the filter to "all".
        selected = OPTIONS.stream().anyMatch(option -> option.id().equals(id)) ? id : "all";
    }

    public static boolean matches(ResourceLocation mobId, CodexEntry entry) {
        // A mob with no codex entry never matches, not even under "all".
        if (entry == null) {
            return false;
        }
        return switch (selected) {
            case "all" -> true;
            case "favorites" -> BestiaryFavoriteTools.isFavorite(mobId);
            case "has_points" -> entry.remainingPoints() > 0;
            case "no_points" -> entry.remainingPoints() <= 0;
            // An id missing from the entity registry gives a null type, so category returns "",
            // which equals no option, and the mob is excluded.
            default -> selected.equals(category(BuiltInRegistries.ENTITY_TYPE
                    .getOptional(mobId)
                    .orElse(null)));
        };
    }

    /**
     * Precedence is boss, then neutral, then MONSTER as hostile; every other MobCategory counts as
     * passive.
     */
    public static String category(EntityType<?> type) {
        if (type == null) {
            return "";
        }
        if (MobText.isBoss(type) || type.is(BOSSES)) {
            return "boss";
        }
        if (MobText.isNeutral(type)) {
            return "neutral";
        }
        return type.getCategory() == MobCategory.MONSTER ? "hostile" : "passive";
    }
}
