/*
 * An immutable spell record whose compact constructor checks a SkillPrefab against its ActiveSkill
 * implementation and then stores a normalized copy of it. The checks cover id format, matching id
 * and level cap, price and value tables covering every level, and the value keys the
 * implementation requires. The stored prefab is rebuilt with copied prices, ordered read-only
 * value tables, no modifiers or behaviour, and a forced active configuration. The secondary
 * constructor, of() and withUnlock() all go through that constructor, and validate() re-runs it.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillUnlockConditions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** One immutable spell definition. */
public record SpellDefinition(SkillPrefab prefab,
                              ActiveSkill implementation,
                              String unlockDescriptionKey,
                              int unlockCount,
                              boolean showUnlockProgress,
                              String valueTranslationPrefix) {

    /**
     * The prefab component is reassigned at the end, so the record stores the rebuilt prefab, not
     * the one passed in.
     */
    public SpellDefinition {
        Objects.requireNonNull(prefab, "法术定义不能为空");
        Objects.requireNonNull(implementation, "法术实现不能为空");
        String id = prefab.id();
        validateId(id);
        if (!id.equals(implementation.id())) {
            throw new IllegalArgumentException("法术定义与实现的 id 不一致：" + id);
        }
        // The cap sets the table sizes. With max 5, prices need at least 5 entries and every value
        // table needs at least 5 finite numbers, and extra entries are allowed.
        int max = prefab.maximumLevel();
        if (max < 1 || max > 99 || max != implementation.maximumLevel()) {
            throw new IllegalArgumentException("法术等级上限必须在 1 到 99 之间且与实现一致：" + id);
        }
        // A prefab with a non-null but empty modifier list passes, and the rebuilt prefab always
        // has an empty list.
        if (!prefab.active() || prefab.type() != Enums.SkillType.IMMUTABLE
                || prefab.behavior() != null
                || (prefab.modifiers() != null && !prefab.modifiers().isEmpty())) {
            throw new IllegalArgumentException("主动法术必须启用并使用 IMMUTABLE，不附带能力行为或属性修饰符：" + id);
        }
        if (prefab.prices() == null || prefab.prices().size() < max
                || prefab.prices().stream().anyMatch(price -> price == null || price < 0)) {
            throw new IllegalArgumentException("法术价格表必须覆盖所有等级且非负：" + id);
        }
        if (prefab.icon() == null || ResourceLocation.tryParse(prefab.icon()) == null) {
            throw new IllegalArgumentException("法术图标资源位置无效：" + id);
        }
        requireText(prefab.displayName(), "名称翻译键");
        requireText(prefab.description(), "描述翻译键");
        requireText(unlockDescriptionKey, "解锁条件翻译键");
        // An empty prefix is accepted (the two-argument constructor passes one), but null is not.
        Objects.requireNonNull(valueTranslationPrefix, "数值翻译前缀不能为空");
        if (unlockCount < 0) {
            throw new IllegalArgumentException("解锁累计门槛不能为负数：" + id);
        }
        // Insertion order follows the source map's iteration order, and each table is re-created
        // as a new ValueSet.
        LinkedHashMap<String, ValueSet> values = new LinkedHashMap<>();
        if (prefab.customValues() != null) {
            // Validate every table and rebuild it in insertion order.
            prefab.customValues().forEach((key, value) -> {
                requireText(key, "数值键");
                if (value == null || value.unit() == null || value.values() == null
                        || value.values().size() < max
                        || value.values().stream().anyMatch(item -> item == null || !Float.isFinite(item))) {
                    throw new IllegalArgumentException("法术数值表必须完整且有限：" + id + "/" + key);
                }
                values.put(key, new ValueSet(value.values(), value.unit()));
            });
        }
        // The required keys must be a subset of the value keys, and extra keys are allowed. A null
        // key list from the implementation throws NullPointerException.
        if (!values.keySet().containsAll(Objects.requireNonNull(
                implementation.requiredValueKeys()))) {
            throw new IllegalArgumentException("法术数值表缺少实现声明的必需键：" + id);
        }
        Objects.requireNonNull(implementation.castType(), "施放类型不能为空");
        Objects.requireNonNull(implementation.targeting(), "瞄准类型不能为空");
        // The stored prefab forces active to true, copies the prices, keeps category and icon, and
        // sets the behaviour to null.
        prefab = new SkillPrefab(true, id, max, List.copyOf(prefab.prices()),
                Enums.SkillType.IMMUTABLE, prefab.category(), prefab.icon(), prefab.displayName(),
                prefab.description(), List.of(), java.util.Collections.unmodifiableMap(values),
                null, activeConfig(prefab.config()));
    }

    /** Uses the built-in unlock description and threshold registered for the id. */
    public SpellDefinition(SkillPrefab prefab, ActiveSkill implementation) {
        // showUnlockProgress is fixed to true and the value translation prefix to an empty string.
        this(prefab, implementation,
                ActiveSkillUnlockConditions.builtinDescriptionKey(prefab.id()),
                ActiveSkillUnlockConditions.builtinRequiredCount(prefab.id()),
                true, "");
    }

    /** Builds a free definition whose translation keys derive from the implementation id. */
    public static SpellDefinition of(ActiveSkill implementation, String icon,
                                     String displayName, String description,
                                     Map<String, ValueSet> values) {
        Objects.requireNonNull(implementation, "法术实现不能为空");
        // The range is checked here because the price list below is built as max zeros.
        int max = implementation.maximumLevel();
        if (max < 1 || max > 99) {
            throw new IllegalArgumentException("法术等级上限必须在 1 到 99 之间");
        }
        // For example, id "eden_power:fire/bolt" gives the unlock key
        // "skill.eden_power.fire.bolt.unlock" and the prefix "skill.eden_power.fire.bolt.value.".
        // Unlock count is 0 and category is empty.
        String base = "skill." + implementation.id().replace(':', '.').replace('/', '.');
        return new SpellDefinition(new SkillPrefab(true, implementation.id(), max,
                java.util.Collections.nCopies(max, 0), Enums.SkillType.IMMUTABLE, "", icon,
                displayName, description, List.of(), values, null, null),
                implementation, base + ".unlock", 0, true, base + ".value.");
    }

    /**
     * The copy passes through the compact constructor, so the new key must be non-blank and the
     * count non-negative.
     */
    public SpellDefinition withUnlock(String translationKey, int count) {
        return new SpellDefinition(prefab, implementation, translationKey, count,
                showUnlockProgress, valueTranslationPrefix);
    }

    public String id() {
        return prefab.id();
    }

    /** Returns the default value table for the key. */
    public ValueSet defaultValueSet(String key) {
        // Returns null for an unknown key. The map is never null after construction.
        return prefab.customValues().get(key);
    }

    /** Re-runs the constructor validation. */
    public void validate() {
        // The instance is discarded, and the method only throws the constructor's exceptions.
        new SpellDefinition(prefab, implementation, unlockDescriptionKey, unlockCount,
                showUnlockProgress, valueTranslationPrefix);
    }

    /** Returns a copy with the behaviour cleared and the active configuration forced. */
    public SkillPrefab prefab() {
        // Each call builds a new SkillPrefab, so callers never receive the stored instance.
        return new SkillPrefab(prefab.active(), prefab.id(), prefab.maximumLevel(),
                prefab.prices(), prefab.type(), prefab.category(), prefab.icon(), prefab.displayName(),
                prefab.description(), prefab.modifiers(), prefab.customValues(), null,
                activeConfig(prefab.config()));
    }

    private static SkillConfiguration activeConfig(SkillConfiguration raw) {
        // A null config gives level requirement 0 and empty lists, and the three flags are always
        // false.
        return new SkillConfiguration(Integer.valueOf(raw == null ? 0 : raw.levelRequirement()),
                raw == null ? List.of() : raw.incompatibleSkills(),
                raw == null ? List.of() : raw.skillPrerequisites(), Boolean.valueOf(false),
                Boolean.valueOf(false), Boolean.valueOf(false));
    }

    private static void validateId(String id) {
        ResourceLocation location = id == null ? null : ResourceLocation.tryParse(id);
        // Without a colon only the path is compared, so "fire_bolt" is accepted in the default
        // namespace. With a colon the full string must round-trip, and ResourceLocation rejects
        // uppercase, so "Fire_bolt" fails.
        boolean explicitNamespace = id != null && id.indexOf(':') >= 0;
        if (location == null || id.isBlank() || id.length() > 128
                || !(explicitNamespace ? location.toString() : location.getPath()).equals(id)
                || !safePath(location.getNamespace())
                || !safePath(location.getPath())) {
            throw new IllegalArgumentException("法术 id 必须使用小写安全路径：" + id);
        }
    }

    private static boolean safePath(String value) {
        // The limit -1 keeps trailing empty segments, so "a/" and "a//b" are rejected.
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || part.endsWith(".")) {
                return false;
            }
            // Only the text before the first dot is checked, so "con.x" and "aux" are rejected
            // while "console" passes.
            String stem = part.split("\\.", 2)[0];
            if (WINDOWS_RESERVED.contains(stem)) {
                return false;
            }
        }
        return true;
    }

    private static final Set<String> WINDOWS_RESERVED = Set.of(
            "con", "prn", "aux", "nul", "com1", "com2", "com3", "com4", "com5",
            "com6", "com7", "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4",
            "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private static void requireText(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + "不能为空");
        }
    }
}
