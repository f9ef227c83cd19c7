/*
 * Keeps a static map from lowercased prefab id to behavior and priority. install fills it once,
 * then freezes it. bind looks up a skill's id in the map and builds a SkillBinding from the match.
 * The map field is volatile, so bind can read it without locking and still see a fully built map.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.definition.SkillPrefab;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 不可变能力数据注册表。行为由 SkillPrefab 显式提供。
 */
public final class SkillDataRegistry {
    private SkillDataRegistry() {}

    /**
     * The priority is read once at install time and reused for every binding made from this entry.
     */
    private record Entry(SkillBehavior behavior, int priority) {}

    private static volatile Map<String, Entry> behaviors = Map.of();
    private static boolean frozen;

    /** 装配能力行为；只能调用一次，之后注册表被冻结。 */
    public static synchronized void install(java.util.Collection<SkillPrefab> prefabs) {
        // A second call fails even if the first call installed nothing.
        if (frozen) throw new IllegalStateException("能力行为装配已冻结");
        var candidate = new LinkedHashMap<String, Entry>();
        var ids = new HashSet<String>();
        for (var prefab : prefabs) {
            Objects.requireNonNull(prefab);
            var id = Objects.requireNonNull(prefab.id()).toLowerCase(java.util.Locale.ROOT);
            // Duplicates are found after lowercasing, so "Fire" and "fire" collide. An exception
            // here leaves the map and the frozen flag untouched, so install can be called again.
            if (id.isBlank() || !ids.add(id)) {
                throw new IllegalArgumentException("重复或无效能力定义：" + id);
            }
            // A prefab without a behavior still takes up its id for the duplicate check but gets
            // no entry.
            if (prefab.behavior() != null) candidate.put(id, new Entry(prefab.behavior(), prefab.behavior().getPriority()));
        }
        // The map is published before frozen is set, so the map is complete by the time install
        // stops accepting calls.
        behaviors = Collections.unmodifiableMap(candidate);
        frozen = true;
    }

    public static SkillBinding bind(Skill definition) {
        // Returns null when no behavior was registered for the id, or when install has not run
        // yet. A matching definition whose owner is not ABILITY makes the SkillBinding constructor
        // throw.
        var entry = behaviors.get(definition.getID());
        return entry == null ? null : new SkillBinding(definition, entry.behavior(), entry.priority());
    }
}
