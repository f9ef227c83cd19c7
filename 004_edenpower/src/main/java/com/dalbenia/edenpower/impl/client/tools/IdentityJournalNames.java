/*
 * Turns a journal source and a string type id into an icon stack and a display name. The id is
 * parsed as a ResourceLocation and looked up in the registry the source calls for: blocks for
 * mining and harvest, entity types for kills and breeding, biome translation keys, or items
 * otherwise. Spell entries skip parsing. Ids that fail to parse or are not registered end up as an
 * empty stack or as literal text.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * 身份记录条目的图标与名称解析（仅客户端）。
 *
 * <p>生物名称通过 {@link MobDisplayNames} 解析。
 */
public final class IdentityJournalNames {
    private IdentityJournalNames() {}

    /** 条目图标，无法解析时为 ItemStack.EMPTY。 */
    public static ItemStack icon(IdentityJournalSource source, String typeId) {
        // 法术条目统一用附魔书
        if (source == IdentityJournalSource.SPELL) return new ItemStack(Items.ENCHANTED_BOOK);
        // tryParse returns null for malformed text. Text without a namespace defaults to
        // minecraft, so "stone" becomes minecraft:stone.
        ResourceLocation id = ResourceLocation.tryParse(typeId);
        if (id == null) return ItemStack.EMPTY;
        // 方块类条目：取方块对应的物品
        if (source == IdentityJournalSource.ORE_MINE || source == IdentityJournalSource.HARVEST) {
            // Checked before get, so an unknown block yields EMPTY instead of whatever the
            // registry returns for a missing key.
            if (BuiltInRegistries.BLOCK.containsKey(id)) {
                Block block = BuiltInRegistries.BLOCK.get(id);
                return new ItemStack(block);
            }
            return ItemStack.EMPTY;
        }
        // 生物 / 生物群系条目无图标
        if (source == IdentityJournalSource.MONSTER_KILL || source == IdentityJournalSource.BREED
                || source == IdentityJournalSource.BIOME) {
            return ItemStack.EMPTY;
        }
        // All other sources resolve through the item registry.
        if (BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(id));
        }
        return ItemStack.EMPTY;
    }

    /** 条目名称，无法解析时为条目 id 原文。 */
    public static Component displayName(IdentityJournalSource source, String typeId) {
        if (source == IdentityJournalSource.SPELL) {
            // The stripped batch id becomes the argument of the translated entry text.
            return Component.translatable("gui.eden_power.identity.record.spell_entry",
                    spellBatch(typeId));
        }
        ResourceLocation id = ResourceLocation.tryParse(typeId);
        if (id == null) return Component.literal(typeId == null ? "" : typeId);
        switch (source) {
            case BIOME -> {
                // Example: minecraft:plains becomes the key biome.minecraft.plains.
                return Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
            }
            // Arrow cases do not fall through, so an unregistered entity leaves the switch and
            // reaches the literal return below.
            case MONSTER_KILL, BREED -> {
                if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                    return Component.literal(MobDisplayNames.of(type, id));
                }
            }
            case ORE_MINE, HARVEST -> {
                if (BuiltInRegistries.BLOCK.containsKey(id)) {
                    return BuiltInRegistries.BLOCK.get(id).getName();
                }
            }
            // Covers every source not named above, using the item's hover name.
            default -> {
                if (BuiltInRegistries.ITEM.containsKey(id)) {
                    return new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName();
                }
            }
        }
        // Reached when the registry for the source does not contain the id.
        return Component.literal(typeId);
    }

    /** 去掉 "spell:" 或 "active_spell:" 前缀后的批次 id。 */
    private static String spellBatch(String typeId) {
        if (typeId == null) return "";
        // Only the first matching prefix is removed. Example: "spell:fire" becomes "fire", and
        // "active_spell:fire" also becomes "fire".
        for (String prefix : new String[]{"spell:", "active_spell:"}) {
            if (typeId.startsWith(prefix)) return typeId.substring(prefix.length());
        }
        return typeId;
    }

    /** 法术名称：无命名空间的 id 按技能翻译键解析，否则按 spell.&lt;namespace&gt;.&lt;path&gt; 解析，缺省显示 id。 */
    public static Component spellName(String skillId) {
        // Example: "magnet" gives the key skill.eden_power.magnet.displayName, which falls back to
        // "magnet" if untranslated. Null skips this branch.
        if (skillId != null && !skillId.contains(":")) {
            return Component.translatableWithFallback("skill.eden_power." + skillId + ".displayName", skillId);
        }
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return Component.literal(skillId == null ? "" : skillId);
        // Example: eden_power:blink gives spell.eden_power.blink, which falls back to the raw id.
        String key = "spell." + id.getNamespace() + "." + id.getPath();
        return Component.translatableWithFallback(key, skillId);
    }

}
