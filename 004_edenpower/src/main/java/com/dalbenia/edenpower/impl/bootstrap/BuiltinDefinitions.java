/*
 * Collects builtin ability prefabs under lower-cased ids, in registration order, until freeze()
 * blocks further registration. all() returns an immutable snapshot of these followed by the
 * ActiveSkillRegistry prefabs. Every method synchronizes on ASSEMBLY_LOCK, so registration and
 * reads from different threads see one consistent map.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** The builtin ability catalog, frozen once assembly is complete. */
public final class BuiltinDefinitions {
    /** Guards catalog assembly. */
    public static final Object ASSEMBLY_LOCK = new Object();

    private static final Map<String, SkillPrefab> abilities = new LinkedHashMap<>();
    /**
     * Only freeze() sets this flag, and nothing here resets it, so freezing is permanent.
     */
    private static boolean frozen;

    private BuiltinDefinitions() {}

    public static void registerAbility(SkillPrefab prefab) {
        synchronized (ASSEMBLY_LOCK) {
            if (frozen) {
                throw new IllegalStateException("内置能力清单已冻结");
            }
            Objects.requireNonNull(prefab, "技能定义不能为空");
            // "Fireball" and "fireball" both map to "fireball", so the second registration throws.
            // An id that ActiveSkillRegistry already holds is rejected in the same way.
            String id = prefab.id().toLowerCase(Locale.ROOT);
            if (ActiveSkillRegistry.contains(id) || abilities.containsKey(id)) {
                throw new IllegalArgumentException("技能定义重复登记：" + id);
            }
            abilities.put(id, prefab);
        }
    }

    public static boolean hasAbility(String id) {
        synchronized (ASSEMBLY_LOCK) {
            // Stored keys are lower-case, so the argument is lower-cased the same way.
            return abilities.containsKey(id.toLowerCase(Locale.ROOT));
        }
    }

    public static List<SkillPrefab> all() {
        synchronized (ASSEMBLY_LOCK) {
            ArrayList<SkillPrefab> result = new ArrayList<>(abilities.values());
            // Active-skill definitions follow the registered abilities.
            ActiveSkillRegistry.definitions()
                    .values()
                    .forEach(definition -> result.add(definition.prefab()));
            return List.copyOf(result);
        }
    }

    public static void freeze() {
        synchronized (ASSEMBLY_LOCK) {
            // all() takes the same monitor again, which Java locks allow. Both sources count
            // toward emptiness, so active-skill definitions alone are enough to freeze.
            if (all().isEmpty()) {
                throw new IllegalStateException("不能冻结空定义");
            }
            frozen = true;
        }
    }
}
