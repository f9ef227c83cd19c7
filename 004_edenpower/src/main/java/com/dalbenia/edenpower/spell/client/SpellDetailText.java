/*
 * Supplies the spell-specific parts of a skill detail view: which skills it handles, the
 * allocation table of current versus next-level values, and description text whose {key}
 * placeholders become colored numbers. Addon skills go first through AddonSkillDetails. Other
 * skills must be IMMUTABLE and read their ValueSets, and those known to SpellDetailValues.source()
 * count as active and are scaled through SpellDisplayValues. The static ROWS table sets the order
 * and filtering of rows, while label and activePlaceholderColor pick translation keys and tints.
 * Both SpellDetailValues and SpellDisplayValues must be installed first, because their source()
 * calls throw otherwise.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.client.tools.DetailNumbers;
import com.dalbenia.edenpower.impl.client.tooltips.ActiveSkillLockedText;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.progression.client.SkillDetailContributions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class SpellDetailText implements SkillDetailContributions.Content {
    /**
     * Maps a skill id to its value keys in display order. allocationOrder ranks rows by position
     * in this list, and a key missing from a list ranks after every listed key. Ids present here
     * also count as fixed-row skills, which sorts their rows and changes the last flag passed to
     * allocationValueLine.
     */
    private static final Map<String, List<String>> ROWS = Map.ofEntries(
            row("water_conjuration", "cooldown_seconds mana_cost range cast_seconds"),
            row("phantom_scythe", "cooldown_seconds mana_cost damage range aoe_radius_blocks"),
            row("shifting_shadows", "cooldown_seconds mana_cost range"),
            row("mountain_stomp", "cooldown_seconds mana_cost damage aoe_radius_blocks"),
            row("solar_torrent", "cooldown_seconds mana_cost damage range"),
            row("domain_collapse", "cooldown_seconds mana_cost cast_seconds damage aoe_radius_blocks pull_strength_percent"),
            row("rift_pierce", "cooldown_seconds mana_cost cast_seconds damage rift_damage"),
            row("minghai_tiannu", "cooldown_seconds mana_cost cast_seconds damage named_targets"),
            row("frost_dragon_mist", "cooldown_seconds mana_cost cast_seconds damage aoe_radius_blocks slow_effect_percent roar_level range"),
            row("bone_grip", "cooldown_seconds cast_seconds damage range mana_cost"),
            row("refracted_blades", "cooldown_seconds cast_seconds blade_count damage range mana_cost"),
            row("shadow_lurk", "cooldown_seconds lurk_seconds mana_restore attack_bonus buff_seconds range mana_cost"),
            row("summon_bat", "cooldown_seconds cast_seconds bite_count damage range mana_cost"),
            row("shock", "cooldown_seconds damage chain_targets chain_radius_blocks mana_cost range"),
            row("fireball", "cooldown_seconds damage mana_cost ignite_seconds"),
            row("frost_arrow", "cooldown_seconds damage mana_cost slow_seconds slow_effect_percent"),
            row("lightning_strike", "cooldown_seconds cast_seconds damage mana_cost range"),
            row("aerial_slam", "cooldown_seconds cast_seconds damage ring_damage aoe_radius_blocks mana_cost range"),
            row("meteor_strike", "cooldown_seconds cast_seconds damage aoe_radius_blocks mana_cost range"),
            row("pech_curse", "cooldown_seconds damage aoe_radius_blocks mana_cost effect_seconds"),
            row("earth_shock", "cooldown_seconds shock_interval_seconds damage ring_damage aoe_radius_blocks mana_cost field_seconds"),
            row("eldritch_orb", "cooldown_seconds shock_interval_seconds damage attack_count aoe_radius_blocks mana_cost field_seconds"));

    /**
     * Skills whose value labels always use the key skill.eden_power.<id>.value.<key>, bypassing
     * the source's translation prefix and the generic label.
     */
    private static final Set<String> NAMED_LABELS = Set.of("shadow_lurk", "refracted_blades",
            "frost_dragon_mist", "shifting_shadows", "mountain_stomp", "solar_torrent", "domain_collapse",
            "rift_pierce", "phantom_scythe", "minghai_tiannu");
    /**
     * Skills whose description numbers are read at level max(1, currentLvl), so a skill not yet
     * learned shows its level-one numbers instead of level-zero ones.
     */
    private static final Set<String> PREVIEW_FIRST = Set.of("fireball", "summon_bat", "shadow_lurk",
            "refracted_blades", "bone_grip", "frost_dragon_mist", "rift_pierce", "domain_collapse",
            "solar_torrent", "mountain_stomp", "aerial_slam", "shifting_shadows");

    /**
     * Splits the space-separated key string on single spaces, so keys must not contain spaces or
     * be separated by double spaces.
     */
    private static Map.Entry<String, List<String>> row(String id, String keys) {
        return Map.entry(id, List.of(keys.split(" ")));
    }

    /**
     * Any one of the five tests is enough; skills that only appear in ROWS or are soul_split are
     * still claimed even when their owner is not SPELL.
     */
    @Override public boolean accepts(SkillView skill) {
        return skill.getOwner() == SkillOwner.SPELL || ROWS.containsKey(skill.getID()) || "soul_split".equals(skill.getID())
                || AddonSkillDetails.supports(skill) || SpellDetailValues.source().contains(skill.getID());
    }
    @Override public List<Component> allocation(SkillView skill, int level) { return getAllocationDetails(skill, level); }
    @Override public String description(SkillView skill, int level, String text) { return buildSkillDescription(skill, level, text); }
    @Override public String computed(SkillView skill, int level, String text) { return resolveComputedPlaceholders(skill, level, text); }
    @Override public boolean locked(SkillView skill) { return ActiveSkillLockedText.isLocked(skill); }
    /**
     * Only skills known to the detail source get an unlock condition; every other skill returns
     * null.
     */
    @Override public Component condition(SkillView skill) { return SpellDetailValues.source().contains(skill.getID()) ? ActiveSkillLockedText.condition(skill.getID()) : null; }
    @Override public List<Component> maskAllocation(int rows) { return ActiveSkillLockedText.allocation(rows); }
    @Override public List<Component> lockedActions() {
        return List.of(Component.translatable("gui.eden_power.active_skill.proficiency").withStyle(ChatFormatting.GRAY),
                ActiveSkillLockedText.runes(3));
    }
    /**
     * Single-level skills have nothing to advance, so they get no locked actions; all others get
     * the proficiency line and three runes.
     */
    @Override public List<Component> lockedActions(SkillView skill) {
        return skill.getMaximumLevel() <= 1 ? List.of() : lockedActions();
    }
    @Override public boolean hideEnabledToggle(SkillView skill) { return SpellDetailValues.source().contains(skill.getID()); }
    @Override public Object snapshot() { return SpellProjection.snapshot(); }

    /**
     * Returns an empty list for a null skill or when no rows survive filtering, and null for a
     * non-addon skill that is not IMMUTABLE.
     */
    public static List<Component> getAllocationDetails(SkillView skill, int currentLvl) {
        if (skill == null) return List.of();
        if (AddonSkillDetails.supports(skill)) {
            // Clamps the level into 0..max so the next level never exceeds the maximum; at max,
            // current and next are equal. For example, level 7 on a 5-level skill gives current 5
            // and next 5.
            int current = Math.clamp(currentLvl, 0, skill.getMaximumLevel());
            int next = Math.min(skill.getMaximumLevel(), current + 1);
            Map<String, Float> currentValues = AddonSkillDetails.values(skill, current);
            Map<String, Float> nextValues = AddonSkillDetails.values(skill, next);
            List<Component> lines = new ArrayList<>();
            lines.add(DetailNumbers.ALLOCATION_TITLE);
            for (Map.Entry<String, Float> entry : currentValues.entrySet()) {
                // Rows follow the iteration order of the current-level map, and an unlearned skill
                // (current 0) shows 0 as its current value while still showing the level-one value
                // as next.
                lines.add(DetailNumbers.allocationValueLine(
                        Component.translatable(AddonSkillDetails.languagePrefix(skill) + ".value." + entry.getKey()),
                        current == 0 ? 0.0f : entry.getValue(), nextValues.get(entry.getKey()), "",
                        current >= skill.getMaximumLevel(), false));
            }
            return lines;
        }
        // Non-addon details are only built for IMMUTABLE skills; the null here differs from the
        // empty list returned for a null skill.
        if (skill.getType() != Enums.SkillType.IMMUTABLE) return null;
        String id = skill.getID();
        int maxLvl = skill.getMaximumLevel();
        boolean maxed = currentLvl >= maxLvl;
        // Once maxed, the target equals the maximum level; otherwise it is one level up, capped at
        // the maximum.
        int targetLvl = maxed ? maxLvl : Math.min(maxLvl, currentLvl + 1);
        boolean active = SpellDetailValues.source().contains(id);
        boolean fixedRows = ROWS.containsKey(id) || "soul_split".equals(id);
        List<Map.Entry<String, ValueSet>> entries = new ArrayList<>(skill.getValues().entrySet());
        if (active || fixedRows) {
            // Only active or fixed-row skills are reordered. Because List.sort is stable, keys of
            // a skill with no ROWS entry all rank 2 after cooldown (0) and mana cost (1), so they
            // keep the value map's iteration order.
            entries.sort(Comparator.comparingInt(entry -> allocationOrder(id, entry.getKey())));
        }
        List<Component> valueLines = new ArrayList<>();
        for (Map.Entry<String, ValueSet> entry : entries) {
            String key = entry.getKey();
            ValueSet set = entry.getValue();
            // Hides rows per skill: soul_hearts always, everything but cooldown, mana cost and
            // range for shifting_shadows, range for pech_curse, and slow_effect_percent for
            // earth_shock.
            if ("soul_hearts".equals(key)
                    || ("shifting_shadows".equals(id) && !List.of("cooldown_seconds", "mana_cost", "range").contains(key))
                    || ("pech_curse".equals(id) && "range".equals(key)) || ("earth_shock".equals(id) && "slow_effect_percent".equals(key)))
                continue;
            // Each cap equals the size of that skill's ROWS list, so keys not listed there are
            // dropped. For bone_grip, the listed keys rank 0 to 4 (cooldown 0, mana 1, cast 2,
            // damage 3, range 4), while an unlisted key gets original order 5 and so rank max(2,
            // 5) = 5, which is at or above the cap of 5.
            int limit = switch (id) {
                case "bone_grip" -> 5;
                case "refracted_blades", "summon_bat" -> 6;
                case "shadow_lurk" -> 7;
                case "frost_dragon_mist" -> 8;
                default -> Integer.MAX_VALUE;
            };
            if (allocationOrder(id, key) >= limit) continue;
            float current = set.getValue(currentLvl);
            float target = set.getValue(targetLvl);
            // Active skills show the values the player actually gets. Cast and cooldown re-read
            // the skill's own ValueSets through SpellDisplayValues, which also applies sustained
            // timing and the attributes; other keys pass through scale, which leaves unrecognised
            // keys unchanged.
            if (active) {
                if ("cast_seconds".equals(key)) {
                    current = SpellDisplayValues.castSeconds(skill, currentLvl);
                    target = SpellDisplayValues.castSeconds(skill, targetLvl);
                } else if ("cooldown_seconds".equals(key)) {
                    current = SpellDisplayValues.cooldownSeconds(skill, currentLvl);
                    target = SpellDisplayValues.cooldownSeconds(skill, targetLvl);
                } else {
                    current = SpellDisplayValues.scale(key, current);
                    target = SpellDisplayValues.scale(key, target);
                }
            }
            Component label = label(id, key, set.unit());
            // These two keys are shown as text rather than plain numbers: a Roman numeral for
            // roar_level and a percent suffix for the slow effect.
            if ("slow_effect_percent".equals(key) || "roar_level".equals(key)) {
                valueLines.add(DetailNumbers.allocationTextLine(label, allocationNumber(key, current), allocationNumber(key, target), maxed, target >= current));
            } else {
                valueLines.add(DetailNumbers.allocationValueLine(label, current, target, set.unit(), maxed, !fixedRows));
            }
            // The extra slash row is computed from the already scaled damage, so it tracks the
            // attribute scaling applied above.
            if ("phantom_scythe".equals(id) && "damage".equals(key)) {
                valueLines.add(DetailNumbers.allocationValueLine(
                        Component.translatable("skill.eden_power.phantom_scythe.value.slash_damage"),
                        SpellDetailValues.source().slashDamage(current), SpellDetailValues.source().slashDamage(target), set.unit(), maxed, false));
            }
        }
        // Leaves out the title when every row was filtered, so the caller gets an empty list.
        if (valueLines.isEmpty()) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(DetailNumbers.ALLOCATION_TITLE);
        lines.addAll(valueLines);
        return lines;
    }

    /**
     * Checks in priority order: three specific skill and key overrides, then the NAMED_LABELS
     * scheme, then the source's prefix. An empty prefix uses the generic label; otherwise the
     * prefixed key is translated with the generic label's text as fallback.
     */
    private static Component label(String id, String key, String unit) {
        if ("aerial_slam".equals(id) && "ring_damage".equals(key)) return Component.translatable("skill.eden_power.aerial_slam.wave_damage");
        if ("earth_shock".equals(id) && "damage".equals(key)) return Component.translatable("skill.eden_power.earth_shock.pulse_damage");
        if ("summon_bat".equals(id) && "range".equals(key)) return Component.translatable("skill.eden_power.summon_bat.range_label");
        if (NAMED_LABELS.contains(id)) return Component.translatable("skill.eden_power." + id + ".value." + key);
        String prefix = SpellDetailValues.source().valueTranslationPrefix(id);
        return prefix.isEmpty() ? DetailNumbers.valueLabel(key, unit)
                : Component.translatableWithFallback(prefix + key, DetailNumbers.valueLabel(key, unit).getString());
    }

    // Cooldown first, mana cost second, then the remaining keys in their listed row order.
    private static int allocationOrder(String skillId, String key) {
        if ("cooldown_seconds".equals(key)) return 0;
        if ("mana_cost".equals(key)) return 1;
        int order = originalAllocationOrder(skillId, key);
        int manaOrder = originalAllocationOrder(skillId, "mana_cost");
        // Shifts keys that come before mana_cost in the row up by one to make room for mana at
        // rank 1, and floors later keys at 2. In mountain_stomp (cooldown, mana, damage, aoe),
        // damage has index 2, which is not below mana's 1, so its rank is 2. In bone_grip, mana
        // sits at index 4, so cast_seconds at index 1 becomes rank 2.
        return order < manaOrder ? order + 1 : Math.max(2, order);
    }

    /**
     * Position of a key in the skill's ROWS list. Ids without a row give 0 for every key; an
     * unlisted key gives the list size, which places it after all listed keys.
     */
    private static int originalAllocationOrder(String id, String key) {
        List<String> keys = ROWS.get(id);
        if (keys == null) return 0;
        int index = keys.indexOf(key);
        return index < 0 ? keys.size() : index;
    }

    /**
     * Rounds roar_level to the nearest whole level before converting it to a Roman numeral.
     */
    private static String allocationNumber(String key, float value) {
        return "roar_level".equals(key) ? DetailNumbers.romanLevel(Math.round(value))
                : DetailNumbers.valueSmartFormat(value) + ("slow_effect_percent".equals(key) ? "%" : "");
    }

    /**
     * The trailing GRAY code sets the rest of the text back to the description's gray after the
     * green number.
     */
    public static String resolvePhasingMinimum(SkillView skill, String text) {
        return text.replace("{phasing_min_range}", ChatFormatting.GREEN
                + DetailNumbers.valueSmartFormat((float) SpellDetailValues.source().phasingMinimum()) + ChatFormatting.GRAY);
    }

    /**
     * Addon skills fill only their own placeholders and return right away, skipping
     * resolveComputedPlaceholders; other non-IMMUTABLE skills give null.
     */
    private static String buildSkillDescription(SkillView skill, int currentLvl, String rawDesc) {
        if (AddonSkillDetails.supports(skill)) {
            for (Map.Entry<String, Float> entry : AddonSkillDetails.values(skill, currentLvl).entrySet()) {
                String key = entry.getKey();
                float number = entry.getValue();
                // Fixed tints for timing and damage keys; any other key goes through
                // activePlaceholderColor as if the skill were active.
                ChatFormatting tint = switch (key) {
                    case "cast_seconds" -> ChatFormatting.GREEN;
                    case "cooldown_seconds" -> ChatFormatting.YELLOW;
                    case "damage" -> ChatFormatting.RED;
                    default -> activePlaceholderColor(true, key, number);
                };
                rawDesc = rawDesc.replace("{" + key + "}", DetailNumbers.coloredNumber(number, "", tint));
            }
            return rawDesc;
        }
        if (skill.getType() != Enums.SkillType.IMMUTABLE) return null;
        // The phasing minimum is filled first, and only for shifting_shadows.
        if ("shifting_shadows".equals(skill.getID())) rawDesc = resolvePhasingMinimum(skill, rawDesc);
        boolean active = SpellDetailValues.source().contains(skill.getID());
        for (Map.Entry<String, ValueSet> entry : skill.getValues().entrySet()) {
            String key = entry.getKey();
            // For active skills, cast, cooldown and damage are skipped here because
            // resolveComputedPlaceholders fills them with scaled values; keys absent from the text
            // are skipped as well.
            if ("soul_hearts".equals(key) || (active && List.of("cast_seconds", "cooldown_seconds", "damage").contains(key))
                    || !rawDesc.contains("{" + key + "}")) continue;
            float value = entry.getValue().getValue(PREVIEW_FIRST.contains(skill.getID()) ? Math.max(1, currentLvl) : currentLvl);
            // Rift and ring damage on active skills are scaled like damage and always read at
            // least level one, whatever PREVIEW_FIRST says.
            if (active && ("rift_damage".equals(key) || "ring_damage".equals(key)))
                value = SpellDisplayValues.scale(key, entry.getValue().getValue(Math.max(1, currentLvl)));
            ChatFormatting color = active && ("rift_damage".equals(key) || "ring_damage".equals(key))
                    ? ChatFormatting.RED : activePlaceholderColor(active, key, value);
            String number = "roar_level".equals(key) ? DetailNumbers.romanLevel(Math.round(value)) : DetailNumbers.valueSmartFormat(value);
            // Each number is followed by a GRAY code so the text after it returns to gray.
            rawDesc = rawDesc.replace("{" + key + "}", color + number + ChatFormatting.GRAY);
        }
        return resolveComputedPlaceholders(skill, currentLvl, rawDesc);
    }

    private static String resolveComputedPlaceholders(SkillView skill, int currentLvl, String text) {
        if (text == null) return null;
        // Only skills known to the detail source get these computed values, read at least at level
        // one; other text is returned unchanged.
        if (SpellDetailValues.source().contains(skill.getID())) {
            int displayLvl = Math.max(1, currentLvl);
            if (text.contains("{cast_seconds}")) text = text.replace("{cast_seconds}", DetailNumbers.greenNumber(SpellDisplayValues.castSeconds(skill, displayLvl), ""));
            if (text.contains("{cooldown_seconds}")) text = text.replace("{cooldown_seconds}", DetailNumbers.coloredNumber(SpellDisplayValues.cooldownSeconds(skill, displayLvl), "", ChatFormatting.YELLOW));
            if (text.contains("{damage}")) text = text.replace("{damage}", DetailNumbers.coloredNumber(SpellDisplayValues.damage(skill, displayLvl), "", ChatFormatting.RED));
            if (text.contains("{slow_effect}")) {
                ValueSet slow = skill.getValueSet("slow_effect_percent");
                // A missing slow_effect_percent set shows 0%, and negative values are clamped to
                // 0.
                text = text.replace("{slow_effect}", DetailNumbers.greenNumber(slow == null ? 0.0f : Math.max(0.0f, slow.getValue(displayLvl)), "%"));
            }
        }
        return text;
    }

    /**
     * Mana, roar and attack bonus keep fixed tints only for active skills; every other case is
     * colored by the value's sign.
     */
    private static ChatFormatting activePlaceholderColor(boolean active, String key, float value) {
        if (active && ("mana_cost".equals(key) || "mana_restore".equals(key))) return ChatFormatting.BLUE;
        if (active && "roar_level".equals(key)) return ChatFormatting.LIGHT_PURPLE;
        if (active && "attack_bonus".equals(key)) return ChatFormatting.RED;
        return DetailNumbers.signColor(value);
    }
}
