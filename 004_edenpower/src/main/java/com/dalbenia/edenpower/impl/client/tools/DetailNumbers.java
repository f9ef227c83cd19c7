/*
 * Formats numbers for skill detail and allocation text. Levels 1 to 5 become roman numerals, and
 * other values are compacted to at most one decimal, truncated toward zero, with k and M suffixes.
 * Allocation lines show a current value followed by either an arrow and a colored target or a gold
 * maxed marker. The formatter is per thread because DecimalFormat holds mutable state. The string
 * helpers embed legacy color codes by concatenating ChatFormatting values.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DetailNumbers {
    public static final Component ALLOCATION_TITLE = Component.translatable("gui.eden_power.allocation.title")
            .withStyle(ChatFormatting.GOLD);
    private static final Component ALLOCATION_MAXED = Component.translatable("gui.eden_power.allocation.maxed");
    private static final ThreadLocal<DecimalFormat> SMART_FORMATTER = ThreadLocal.withInitial(() -> {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // A fixed '.' keeps the decimal mark independent of the default locale.
        symbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("0.#", symbols);
        // DOWN truncates toward zero, so 1.99 shows as 1.9 and -1.99 as -1.9.
        format.setRoundingMode(RoundingMode.DOWN);
        return format;
    });

    private DetailNumbers() {
    }

    public static String romanLevel(int value) {
        return switch (value) {
            case 1 -> "Ⅰ";
            case 2 -> "Ⅱ";
            case 3 -> "Ⅲ";
            case 4 -> "Ⅳ";
            case 5 -> "Ⅴ";
            // Values outside 1 to 5, including 0 and negatives, fall back to plain digits.
            default -> Integer.toString(value);
        };
    }

    /**
     * Picks a scale by magnitude: from one million it divides by 10^6 and adds "M", from ten
     * thousand it divides by 10^3 and adds "k", and otherwise it leaves the value unscaled. NaN
     * fails both comparisons and reaches the last branch.
     */
    public static String valueSmartFormat(float value) {
        float absValue = Math.abs(value);
        if (absValue >= 1_000_000f) {
            // Infinity lands in this branch, and new BigDecimal("Infinity") would throw, so
            // non-finite values are formatted directly. Example: 2500000f shows as "2.5M".
            return (Float.isFinite(value)
                    ? SMART_FORMATTER.get().format(new BigDecimal(Float.toString(value)).movePointLeft(6))
                    : SMART_FORMATTER.get().format(value / 1_000_000f)) + "M";
        }
        if (absValue >= 10_000f) {
            // Example: 12345f becomes 12.345 and shows as "12.3k", and 999999f shows as "999.9k"
            // because of truncation.
            return SMART_FORMATTER.get().format(new BigDecimal(Float.toString(value)).movePointLeft(3)) + "k";
        }
        // Going through the float's shortest decimal string avoids binary rounding artifacts
        return Float.isFinite(value)
                ? SMART_FORMATTER.get().format(new BigDecimal(Float.toString(value)))
                : SMART_FORMATTER.get().format(value);
    }

    public static Component allocationTextLine(Component label, String current, String target,
                                               boolean maxed, boolean increases) {
        // The label is gray and is followed by two spaces and the current value in white. Unless
        // maxed, an arrow follows, then the target colored by the caller's increases flag.
        MutableComponent line = Component.empty()
                .append(label.copy().withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(current).withStyle(ChatFormatting.WHITE));
        if (!maxed) {
            line.append(Component.literal(" → ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(target).withStyle(increases ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else {
            line.append(" ").append(ALLOCATION_MAXED.copy().withStyle(ChatFormatting.GOLD));
        }
        return line;
    }

    public static Component allocationValueLine(Component label, float current, float target,
                                                String unit, boolean maxed, boolean showUnit) {
        // Here the color comes from comparing the numbers, and an equal target counts as green.
        // The unit is a translation key and is placed before the maxed marker.
        MutableComponent line = Component.empty()
                .append(label.copy().withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(DetailNumbers.valueSmartFormat(current)).withStyle(ChatFormatting.WHITE));
        if (!maxed) {
            line.append(Component.literal(" → ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(DetailNumbers.valueSmartFormat(target))
                    .withStyle(target >= current ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        if (showUnit) {
            line.append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(unit).withStyle(ChatFormatting.GRAY));
        }
        if (maxed) {
            line.append(Component.literal(" ")).append(ALLOCATION_MAXED.copy().withStyle(ChatFormatting.GOLD));
        }
        return line;
    }

    public static Component valueLabel(String key, String unitKey) {
        // If the value key has no translation, the unit's translated text is shown instead of the
        // raw key.
        return Component.translatableWithFallback("skill.eden_power.value." + key,
                Component.translatable(unitKey).getString());
    }

    public static ChatFormatting signColor(float value) {
        // Zero maps to white, negatives to red and positives to green.
        return value < 0f ? ChatFormatting.RED : value > 0f ? ChatFormatting.GREEN : ChatFormatting.WHITE;
    }

    public static String coloredNumber(float value) {
        return coloredNumber(value, "", signColor(value));
    }

    public static String greenNumber(float value, String suffix) {
        return coloredNumber(value, suffix, ChatFormatting.GREEN);
    }

    public static String coloredNumber(float value, String suffix, ChatFormatting color) {
        // The trailing GRAY code leaves any text after the number in gray; greenNumber(1.5f, "%")
        // gives the green code, "1.5%", then the gray code.
        return color + valueSmartFormat(value) + suffix + ChatFormatting.GRAY;
    }
}
