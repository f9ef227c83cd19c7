package com.dalbenia.edenpower.impl.client.render;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Threat-based name color and boss rainbow styling for mob names in HUD text.
 * Passive is green, neutral is yellow, hostile is red, and unknown entities keep a dark-purple
 * fallback. Any mob registered as boss renders its name as a continuous rainbow.
 */
public final class MobText {
    private MobText() {}

    private static final ChatFormatting FALLBACK_COLOR = ChatFormatting.DARK_PURPLE;
    private static final ChatFormatting PASSIVE_COLOR = ChatFormatting.GREEN;
    private static final ChatFormatting NEUTRAL_COLOR = ChatFormatting.YELLOW;
    private static final ChatFormatting HOSTILE_COLOR = ChatFormatting.RED;

    /** Mobs rendered with a continuous rainbow across the name. */
    private static final Set<EntityType<?>> BOSS_TYPES = Set.of(
            EntityType.ENDER_DRAGON,
            EntityType.WITHER
    );

    /** Mobs that should resolve to yellow instead of the vanilla monster-category default. */
    private static final Set<EntityType<?>> NEUTRAL_TYPES = Set.of(
            EntityType.PLAYER,
            EntityType.ENDERMAN,
            EntityType.WOLF,
            EntityType.ZOMBIFIED_PIGLIN,
            EntityType.PIGLIN,
            EntityType.BEE,
            EntityType.POLAR_BEAR,
            EntityType.IRON_GOLEM,
            EntityType.LLAMA,
            EntityType.TRADER_LLAMA,
            EntityType.PANDA,
            EntityType.GOAT,
            EntityType.DOLPHIN,
            EntityType.VILLAGER,
            EntityType.WANDERING_TRADER
    );

    /**
     * Single-color name tint for a mob type, or {@code null} for bosses (which use {@link #rainbow})
     * and for a {@code null} type.
     */
    @Nullable
    public static ChatFormatting colorOf(@Nullable EntityType<?> type) {
        // The order matters. Bosses return null before any color check, and the neutral set is
        // checked before the monster category, so ENDERMAN shows yellow although its category is
        // MONSTER.
        if (type == null) return null;
        if (isBoss(type)) return null;
        if (isNeutral(type)) return NEUTRAL_COLOR;
        if (isHostile(type)) return HOSTILE_COLOR;
        return PASSIVE_COLOR;
    }

    public static boolean isBoss(@Nullable EntityType<?> type) {
        return type != null && BOSS_TYPES.contains(type);
    }

    /**
     * Mob name colored for inline text: rainbow for bosses, the per-type color otherwise,
     * dark purple when no color applies.
     */
    @NotNull
    public static MutableComponent name(@Nullable EntityType<?> type, @NotNull String name) {
        if (isBoss(type)) return rainbow(name);
        ChatFormatting color = colorOf(type);
        // The color here is null only for a null type, because bosses already returned, so an
        // unknown type gets dark purple.
        return Component.literal(name).withStyle(color != null ? color : FALLBACK_COLOR);
    }

    /**
     * A damage line built from the translations {@code <key>.prefix} and {@code <key>.suffix}:
     * words stay white, the mob takes its name styling, and the value uses {@code valueColor}.
     */
    @NotNull
    public static MutableComponent damageLine(@NotNull String key, @NotNull String mobName,
            @Nullable EntityType<?> entityType, @NotNull String value, @NotNull ChatFormatting valueColor) {
        return Component.translatable(key + ".prefix").withStyle(ChatFormatting.WHITE)
                .append(name(entityType, mobName))
                .append(Component.translatable(key + ".suffix").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(value).withStyle(valueColor));
    }

    /** A multiplier as a percentage, always with one decimal. */
    @NotNull
    public static String percent(float factor) {
        // Locale.ROOT keeps a dot as the decimal separator. For example, 1.25F gives "125.0%".
        return String.format(Locale.ROOT, "%.1f%%", factor * 100F);
    }

    /**
     * Builds a colored-name HUD line from a full text that contains {@code mobName} as a
     * substring: the surrounding text keeps {@code baseColor} while the mob name takes its
     * entity-specific name styling (rainbow for bosses, threat color otherwise).
     */
    @NotNull
    public static MutableComponent highlight(@NotNull String fullText, @Nullable String mobName,
            @Nullable EntityType<?> type, @NotNull ChatFormatting baseColor) {
        MutableComponent result = Component.empty();
        // A null or empty name counts as no match. Only the first occurrence in the text is
        // styled.
        int at = mobName == null || mobName.isEmpty() ? -1 : fullText.indexOf(mobName);
        if (at < 0) return result.append(Component.literal(fullText).withStyle(baseColor));
        // Empty leading and trailing pieces are skipped.
        if (at > 0) result.append(Component.literal(fullText.substring(0, at)).withStyle(baseColor));
        result.append(name(type, mobName));
        int end = at + mobName.length();
        if (end < fullText.length()) result.append(Component.literal(fullText.substring(end)).withStyle(baseColor));
        return result;
    }

    /** Builds a full-hue rainbow across the supplied name (one hue step per character). */
    @NotNull
    private static MutableComponent rainbow(@NotNull String name) {
        MutableComponent out = Component.empty();
        // Math.max guards against division by zero for an empty name. Hue i/n stays below 1, so
        // the last character never wraps back to red. For example, 6 characters get hues 0, 1/6,
        // ... 5/6.
        int n = Math.max(1, name.length());
        for (int i = 0; i < name.length(); i++) {
            float hue = (float) i / n;
            int rgb = hsvToRgb(hue);
            out.append(Component.literal(String.valueOf(name.charAt(i))).withColor(rgb));
        }
        return out;
    }

    /** Converts an HSV float (0..1, 1, 1) to a 24-bit RGB color. */
    private static int hsvToRgb(float hue) {
        // Wraps the hue into 0..1. The sector % 6 below covers a product that lands on exactly 6.
        hue -= (float) Math.floor(hue);
        int sector = (int) (hue * 6F);
        float f = hue * 6F - sector;
        int max = 0xFF;
        // For example, f = 0.5 gives rising = Math.round(127.5) = 128 and falling = 127.
        int rising = Math.round(max * f);
        int falling = max - rising;
        int r;
        int g;
        int b;
        switch (sector % 6) {
            case 0 -> {
                r = max;
                g = rising;
                b = 0;
            }
            case 1 -> {
                r = falling;
                g = max;
                b = 0;
            }
            case 2 -> {
                r = 0;
                g = max;
                b = rising;
            }
            case 3 -> {
                r = 0;
                g = falling;
                b = max;
            }
            case 4 -> {
                r = rising;
                g = 0;
                b = max;
            }
            default -> {
                r = max;
                g = 0;
                b = falling;
            }
        }
        // Packs the value as 0xRRGGBB, with no alpha byte.
        return (r << 16) | (g << 8) | b;
    }

    public static boolean isNeutral(@NotNull EntityType<?> type) {
        return NEUTRAL_TYPES.contains(type);
    }

    private static boolean isHostile(@NotNull EntityType<?> type) {
        // Uses only the vanilla category. Neutral overrides are applied by colorOf, not here.
        return type.getCategory() == MobCategory.MONSTER;
    }
}
