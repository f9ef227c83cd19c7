/*
 * Builds the flash dodge skill definition and reads its per-level values. prefab() registers four
 * named value tables filled from the built-in lists. value() reads the matching table from the
 * skill catalog at runtime, so catalog data takes precedence, and uses the built-in list when the
 * skill or key is missing or the value is negative or non-finite. Levels are clamped to 1..5
 * before lookup. Each public getter converts seconds to ticks at 20 per second and applies a
 * floor.
 */
package com.dalbenia.edenpower.impl.dodge;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Pure helpers for reading runtime skill definition values for 闪身 (Flash Dodge). */
public final class DodgeSkill {
    public static final String NAMESPACE = "eden_power";
    public static final String ID = "eden_power:dodge";
    public static final int MAX_LEVEL = 5;

    public static final String VALUE_IFRAME = "iframe_seconds";
    public static final String VALUE_MAX_CHARGES = "max_charges";
    public static final String VALUE_RECHARGE = "recharge_seconds";
    public static final String VALUE_DISTANCE = "distance";

    /**
     * Index i holds the value for level i + 1.
     */
    private static final List<Float> IFRAME_SECONDS = List.of(0.50f, 0.60f, 0.70f, 0.80f, 0.90f);
    private static final List<Float> MAX_CHARGES = List.of(1f, 2f, 3f, 4f, 5f);
    private static final List<Float> RECHARGE_SECONDS = List.of(10f, 10f, 10f, 10f, 10f);
    private static final List<Float> DISTANCE_BLOCKS = List.of(2f, 2f, 2f, 2f, 2f);

    public static SkillPrefab prefab() {
        Map<String, ValueSet> values = new LinkedHashMap<>();
        values.put(VALUE_IFRAME, new ValueSet(IFRAME_SECONDS, "eden_power.unit.seconds"));
        values.put(VALUE_MAX_CHARGES, new ValueSet(MAX_CHARGES, "eden_power.unit.times"));
        values.put(VALUE_RECHARGE, new ValueSet(RECHARGE_SECONDS, "eden_power.unit.seconds"));
        values.put(VALUE_DISTANCE, new ValueSet(DISTANCE_BLOCKS, "eden_power.unit.blocks"));
        return new SkillPrefab(
                true,
                ID,
                MAX_LEVEL,
                List.of(2, 3, 4, 5, 7),
                Enums.SkillType.IMMUTABLE,
                "",
                "eden_power:textures/gui/skills/dodge.png",
                "skill.eden_power.dodge.displayName",
                "skill.eden_power.dodge.description",
                null,
                values,
                null,
                new SkillConfiguration(
                        null,
                        null,
                        null,
                        true,
                        true,
                        true
                )
        );
    }

    /** Returns the learned level, or 0 when the skill is not in the catalog. */
    public static int level(ServerPlayer player) {
        // Checking the catalog first means a skill that is not in the catalog reads as level 0, so
        // tick and tryDodge treat it as not learned.
        if (player == null || SkillCatalog.get().getSkill(ID) == null) return 0;
        return SkillStateService.get().getPlayerSkillLevel(player, ID);
    }

    public static boolean enabled(ServerPlayer player) {
        return player != null && SkillStateService.get().isSkillEnabled(player, ID);
    }

    public static int maxCharges(int level) {
        // Rounds to the nearest integer with a floor of 1; a catalog value of 2.4 gives 2.
        return Math.max(1, Math.round(value(VALUE_MAX_CHARGES, level, MAX_CHARGES)));
    }

    public static int iframeTicks(int level) {
        // For example, 0.5 s gives 10 ticks and 0.9 s gives 18.
        return Math.max(0, Math.round(value(VALUE_IFRAME, level, IFRAME_SECONDS) * 20.0f));
    }

    public static int rechargeTicks(int level) {
        // 10 s gives 200 ticks; the floor is 20 ticks, which is one second.
        return Math.max(20, Math.round(value(VALUE_RECHARGE, level, RECHARGE_SECONDS) * 20.0f));
    }

    public static double distance(int level) {
        return Math.max(0.5, value(VALUE_DISTANCE, level, DISTANCE_BLOCKS));
    }

    private static float value(String key, int level, List<Float> fallback) {
        // Level 0 reads the level 1 entry, and level 9 reads the level 5 entry.
        int clamped = Math.max(1, Math.min(MAX_LEVEL, level));
        float fallbackValue = fallback.get(clamped - 1);
        SkillView skill = SkillCatalog.get().getSkill(ID);
        ValueSet values = skill == null ? null : skill.getValueSet(key);
        float value = values == null ? fallbackValue : values.getValue(clamped);
        // An empty catalog table makes getValue return 0, which passes this check and is used.
        return Float.isFinite(value) && value >= 0.0f ? value : fallbackValue;
    }

    private DodgeSkill() {}
}
