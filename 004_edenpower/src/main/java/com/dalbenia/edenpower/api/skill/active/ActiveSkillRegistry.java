/*
 * Static registry of active skills keyed by lower-cased id, so lookups ignore case. A skill whose
 * id differs from an existing one only in case replaces it and keeps its insertion position. Each
 * register call rebuilds immutable snapshot lists, so all() and ids() return lists that callers
 * can't modify and that later registrations don't change.
 */
package com.dalbenia.edenpower.api.skill.active;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActiveSkillRegistry {
    private static final Map<String, ActiveSkill> SKILLS = new LinkedHashMap<>();
    private static List<ActiveSkill> skillsSnapshot = List.of();
    private static List<String> idsSnapshot = List.of();

    private ActiveSkillRegistry() {
    }

    public static void register(@NotNull ActiveSkill skill) {
        // A null skill is ignored even though the parameter is marked non-null.
        if (skill == null) {
            return;
        }
        SKILLS.put(skill.id().toLowerCase(Locale.ROOT), skill);
        skillsSnapshot = List.copyOf(SKILLS.values());
        idsSnapshot = List.copyOf(SKILLS.keySet());
    }

    @Nullable
    public static ActiveSkill get(@Nullable String id) {
        return id == null ? null : SKILLS.get(id.toLowerCase(Locale.ROOT));
    }

    public static boolean contains(@Nullable String id) {
        return get(id) != null;
    }

    @NotNull
    public static List<ActiveSkill> all() {
        return skillsSnapshot;
    }

    @NotNull
    public static List<String> ids() {
        return idsSnapshot;
    }

    /**
     * Also resets both snapshots, so all() and ids() stop listing cleared skills.
     */
    public static void clear() {
        SKILLS.clear();
        skillsSnapshot = List.of();
        idsSnapshot = List.of();
    }
}
