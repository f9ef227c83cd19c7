/*
 * Supplies ability detail text rules for skills accepted by a predicate given at construction. It
 * gives custom value text for two keys and builds level allocation rows for immutable skills. It
 * also expands "{token}" placeholders in description text. Most token values come from a
 * process-wide Source that install() sets once, and computed() throws if such a token appears
 * before installation.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.client.tools.DetailNumbers;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.progression.client.SkillDetailContributions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** 能力详情文本规则的业务来源。 */
public final class AbilityDetailText implements SkillDetailContributions.Content {
    /**
     * Set once by install(). Being volatile lets unsynchronized readers see the installed
     * instance.
     */
    private static volatile Source source;

    /** 详情中允许被内容机制替换的业务数值。 */
    public enum Value {
        MAX_FURNACES, RECOVER_SECONDS, SOUL_HEARTS, DURABILITY_PERCENT, LANTERN_SECONDS, RELIGHT_LOCK_SECONDS,
        SWORD_HOVER_SECONDS, SWORD_LIFETIME_SECONDS, SWORD_SPAWN_INTERVAL_SECONDS, SWORD_MAX_COUNT,
        STAR_RING_REDUCTION_PERCENT, STAR_RING_COUNTER_DAMAGE, STAR_RING_SWORD_COUNT, STAR_RING_SWORD_SECONDS,
        STAR_RING_COOLDOWN_SECONDS, METEOR_MAX_STACKS, METEOR_RELEASE_SECONDS
    }

    public interface Source {
        float value(Value key, SkillView skill, int level);
    }

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        // A second install fails instead of replacing the first source.
        if (source != null) {
            throw new IllegalStateException("能力详情数值已装配");
        }
        source = value;
    }

    private static Source source() {
        if (source == null) {
            throw new IllegalStateException("能力详情数值尚未装配");
        }
        return source;
    }

    private static final Value[] VALUES = Value.values();
    /**
     * Each token is the enum name lower-cased and wrapped in braces, so SOUL_HEARTS becomes
     * "{soul_hearts}". TOKENS[i] always pairs with VALUES[i].
     */
    private static final String[] TOKENS = Arrays.stream(VALUES)
            .map(value -> "{" + value.name().toLowerCase(Locale.ROOT) + "}")
            .toArray(String[]::new);
    private final Predicate<SkillView> accepts;

    public AbilityDetailText(Predicate<SkillView> accepts) {
        this.accepts = Objects.requireNonNull(accepts);
    }

    @Override public boolean accepts(SkillView skill) {return accepts.test(skill);}

    /**
     * allocation() also uses this check to leave soul_hearts out of its rows.
     */
    @Override public boolean omitValue(String key) {return "soul_hearts".equals(key);}

    @Override public String valueText(SkillView skill, String key, float value) {
        // Only soul_homecoming's points and any roar_level get custom text. Every other pair
        // returns null.
        if ("soul_homecoming".equals(skill.getID()) && "points".equals(key)) {
            return DetailNumbers.greenNumber(value, "");
        }
        if ("roar_level".equals(key)) {
            // The value is rounded to a whole level and shown as a roman numeral, then the color
            // is reset to gray.
            return DetailNumbers.signColor(value) + DetailNumbers.romanLevel(Math.round(value))
                    + ChatFormatting.GRAY;
        }
        return null;
    }

    @Override public List<Component> allocation(SkillView skill, int level) {
        // A skill that is not immutable returns null, while an immutable skill with no displayable
        // values returns an empty list.
        if (skill.getType() != Enums.SkillType.IMMUTABLE) {return null;}
        boolean maxed = level >= skill.getMaximumLevel();
        // The target is the next level, capped at the maximum. With maximum 5 and level 3 the
        // target is 4; at level 5 the skill is maxed and the target stays 5, so current and next
        // are equal.
        int target = maxed ? skill.getMaximumLevel() : Math.min(skill.getMaximumLevel(), level + 1);
        var rows = new ArrayList<Component>();
        for (var entry : skill.getValues().entrySet()) {
            String key = entry.getKey();
            if (omitValue(key)) {continue;}
            var set = entry.getValue();
            float current = set.getValue(level);
            float next = set.getValue(target);
            Component label = DetailNumbers.valueLabel(key, set.unit());
            // These two keys are rendered as text through number() and pass next >= current as the
            // last flag. All other keys always pass true.
            if ("roar_level".equals(key) || "slow_effect_percent".equals(key)) {
                rows.add(DetailNumbers.allocationTextLine(label, number(key, current), number(key, next), maxed,
                        next >= current));
            } else {
                rows.add(DetailNumbers.allocationValueLine(label, current, next, set.unit(), maxed, true));
            }
        }
        if (rows.isEmpty()) {return List.of();}
        // The title is prepended only after at least one row exists.
        rows.addFirst(DetailNumbers.ALLOCATION_TITLE);
        return rows;
    }

    private static String number(String key, float value) {
        return "roar_level".equals(key)
                ? DetailNumbers.romanLevel(Math.round(value))
                : DetailNumbers.valueSmartFormat(value) + "%";
    }

    @Override public String computed(SkillView skill, int level, String text) {
        // Tokens are checked in enum order, and each token found is replaced everywhere in the
        // text. Text without any token is returned unchanged.
        for (int i = 0; i < VALUES.length; i++) {
            if (text.contains(TOKENS[i])) {
                Value key = VALUES[i];
                float number = switch (key) {
                    // Falls back to 0 when the skill has no damage_resistance value set.
                    case STAR_RING_REDUCTION_PERCENT -> skill.getValueSet("damage_resistance") == null
                            ? 0.0f
                            : skill.getValueSet("damage_resistance").getValue(level);
                    // Both values equal the level, floored at 0, so level 3 gives 3.
                    case SWORD_MAX_COUNT, STAR_RING_COUNTER_DAMAGE -> Math.max(0, level);
                    // Every other key asks the installed source, which throws if none has been
                    // installed.
                    default -> source().value(key, skill, level);
                };
                // Relies on enum order: STAR_RING_REDUCTION_PERCENT and every constant declared
                // after it render green, and earlier ones use coloredNumber. Reordering the enum
                // changes the colors.
                boolean green = key.ordinal() >= Value.STAR_RING_REDUCTION_PERCENT.ordinal();
                String suffix = key == Value.STAR_RING_REDUCTION_PERCENT ? "%" : "";
                text = text.replace(TOKENS[i], green
                        ? DetailNumbers.greenNumber(number, suffix)
                        : DetailNumbers.coloredNumber(number));
            }
        }
        return text;
    }
}
