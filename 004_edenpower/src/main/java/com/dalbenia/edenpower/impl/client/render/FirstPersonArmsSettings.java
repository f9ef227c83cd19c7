/*
 * Decides whether first-person arms are drawn, from the held items and the client config. An item
 * qualifies if neither hand is blacklisted and either hand is whitelisted by id or carries a
 * weapon or tool tag. Until the client config is loaded, the dynamic mode counts as on, the
 * blacklist as empty and the whitelist as empty, so only tags decide.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Config;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** 第一人称双臂绘制的手持物品过滤器。 */
public final class FirstPersonArmsSettings {
    private static final Set<String> CATEGORY_TAGS = Set.of(
        "tool", "tools", "weapon", "weapons", "melee_weapon_tools", "ranged_weapon_tools"
    );

    private static final Set<String> VANILLA_TAGS = Set.of(
        "swords", "axes", "pickaxes", "shovels", "hoes",
        "enchantable/weapon", "enchantable/sharp_weapon", "enchantable/sword",
        "enchantable/mining", "enchantable/mining_loot", "enchantable/fishing", "enchantable/trident",
        "enchantable/bow", "enchantable/crossbow", "enchantable/mace"
    );

    public static boolean dynamicEnabled() {
        // Before the config loads this returns true, so the dynamic mode defaults to on.
        return !Config.CLIENT_SPEC.isLoaded() || Config.FIRST_PERSON_ARMS_DYNAMIC.getAsBoolean();
    }

    public static boolean shouldRender(
        final boolean spellPoseSupported,
        final BooleanSupplier heldItemMatches,
        final BooleanSupplier spellActive
    ) {
        // 受支持的施法姿势不依赖手持物品筛选。
        return (dynamicEnabled() && heldItemMatches.getAsBoolean())
            || (spellPoseSupported && spellActive.getAsBoolean());
    }

    public static boolean matchesHeldItems(ItemStack mainHand, ItemStack offHand) {
        // A blacklisted item in either hand vetoes drawing, even when the other hand would match.
        return !isBlacklisted(mainHand)
            && !isBlacklisted(offHand)
            && (matchesStack(mainHand) || matchesStack(offHand));
    }

    private static boolean isBlacklisted(ItemStack stack) {
        return !stack.isEmpty() && isBlacklisted(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean isBlacklisted(ResourceLocation itemId) {
        // Ids are compared as full "namespace:path" strings. Air and a null id are never
        // blacklisted.
        return itemId != null
            && !itemId.equals(ResourceLocation.withDefaultNamespace("air"))
            && Config.CLIENT_SPEC.isLoaded()
            && Config.FIRST_PERSON_ARMS_BLACKLIST.get().contains(itemId.toString());
    }

    private static boolean matchesStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return matchesItem(itemId, stack.getTags().map(tag -> tag.location()));
    }

    public static boolean matchesItem(ResourceLocation itemId, Stream<ResourceLocation> tags) {
        // Without a loaded config the whitelist is empty, so only tags can match.
        List<? extends String> whitelist = Config.CLIENT_SPEC.isLoaded()
            ? Config.FIRST_PERSON_ARMS_WHITELIST.get()
            : List.of();

        // try-with-resources closes the tag stream the caller passes in, whether or not it was
        // consumed.
        try (tags) {
            return itemId != null
                && !itemId.equals(ResourceLocation.withDefaultNamespace("air"))
                && !isBlacklisted(itemId)
                && (whitelist.contains(itemId.toString()) || tags.anyMatch(FirstPersonArmsSettings::isWeaponOrToolTag));
        }
    }

    public static boolean isWeaponOrToolTag(ResourceLocation tag) {
        String path = tag.getPath();
        // Vanilla tags such as minecraft:swords match by full path.
        if (tag.getNamespace().equals("minecraft") && VANILLA_TAGS.contains(path)) {
            return true;
        }

        // Any namespace also matches by the first path segment. For example, c:tools/pickaxe
        // yields "tools" and matches, while c:armors does not.
        int slashIndex = path.indexOf('/');
        String category = slashIndex < 0 ? path : path.substring(0, slashIndex);
        return CATEGORY_TAGS.contains(category);
    }

    private FirstPersonArmsSettings() {
    }
}
