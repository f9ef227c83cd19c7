/*
 * Keeps the spell catalog as one immutable Snapshot behind a volatile field, so readers get a
 * consistent set of definitions, implementations, ids, unlock rules and default values without
 * locking. registerAll builds a new snapshot from the old one plus a batch and swaps it in; clear
 * resets it. The static block gives ActiveSkillUnlockConditions and SpellDefinitions suppliers of
 * the current snapshot. freeze blocks any later registration or clearing.
 */
package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.impl.bootstrap.BuiltinDefinitions;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.spell.SpellDefinitions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Active skill spellbook registry.
 *
 * <p>Provides the IDs, implementations, shared unlock conditions, and
 * base values for registered spells.</p>
 */
public final class ActiveSkillRegistry {

    private record Snapshot(Map<String, SpellDefinition> definitions, List<ActiveSkill> skills, List<String> ids,
            Map<String, ActiveSkillUnlockConditions.Rule> unlockRules, SpellDefinitions.Snapshot defaults) {}

    private static Snapshot empty() {
        return new Snapshot(Map.of(), List.of(), List.of(), Map.of(), new SpellDefinitions.Snapshot(Map.of()));
    }

    private static volatile Snapshot snapshot = empty();
    /**
     * This is read and written only inside synchronized methods, so it needs no volatile.
     */
    private static boolean frozen;

    static {
        // The lambdas read the field on each call, so snapshots swapped in later are seen without
        // installing again.
        ActiveSkillUnlockConditions.install(() -> snapshot.unlockRules());
        SpellDefinitions.install(() -> snapshot.defaults());
    }

    private ActiveSkillRegistry() {}

    public static synchronized void registerAll(List<SpellDefinition> definitions) {
        requireOpen();
        synchronized (BuiltinDefinitions.ASSEMBLY_LOCK) {
            // Works on a copy: a duplicate or invalid definition throws before the field is
            // assigned, so no part of the batch is registered.
            LinkedHashMap<String, SpellDefinition> next = new LinkedHashMap<>(snapshot.definitions());
            for (SpellDefinition definition : List.copyOf(definitions)) {
                Objects.requireNonNull(definition, "法术定义不能为空").validate();
                String id = definition.id();
                // An id clashes if it is already in the catalog, repeats within this batch, or is
                // used by a built-in ability.
                if (next.putIfAbsent(id, definition) != null || BuiltinDefinitions.hasAbility(id)) {
                    throw new IllegalArgumentException("技能定义重复登记：" + id);
                }
            }
            // Rules and defaults are rebuilt for every definition, not just the new ones, in
            // registration order.
            LinkedHashMap<String, ActiveSkillUnlockConditions.Rule> rules = new LinkedHashMap<>();
            next.forEach((id, definition) -> rules.put(id, new ActiveSkillUnlockConditions.Rule(definition.unlockCount(),
                    definition.unlockDescriptionKey(), definition.showUnlockProgress())));
            LinkedHashMap<String, Map<String, ValueSet>> defaults = new LinkedHashMap<>();
            next.forEach((id, definition) -> defaults.put(id, definition.prefab().customValues()));
            snapshot = new Snapshot(Collections.unmodifiableMap(next),
                    next.values().stream().map(SpellDefinition::implementation).toList(), List.copyOf(next.keySet()),
                    Map.copyOf(rules), new SpellDefinitions.Snapshot(defaults));
        }
    }

    @Nullable
    public static ActiveSkill get(@Nullable String id) {
        SpellDefinition definition = definition(id);
        return definition == null ? null : definition.implementation();
    }

    public static boolean contains(@Nullable String id) {
        return definition(id) != null;
    }

    public static List<ActiveSkill> all() {
        return snapshot.skills();
    }

    public static List<String> ids() {
        return snapshot.ids();
    }

    public static Map<String, SpellDefinition> definitions() {
        return snapshot.definitions();
    }

    @Nullable
    public static SpellDefinition definition(@Nullable String id) {
        // A null id gives null; other ids are lowercased before lookup, so mixed-case requests
        // match lowercase keys.
        return id == null ? null : snapshot.definitions().get(id.toLowerCase(Locale.ROOT));
    }

    public static synchronized void freeze() {
        if (frozen) {
            return;
        }
        // Repeat calls return early. Freezing needs a non-empty catalog, and each definition is
        // validated again and rechecked against built-in abilities.
        if (snapshot.definitions().isEmpty()) {
            throw new IllegalStateException("不能冻结空法术目录");
        }
        for (SpellDefinition definition : snapshot.definitions().values()) {
            definition.validate();
            if (BuiltinDefinitions.hasAbility(definition.id())) {
                throw new IllegalStateException("能力与法术定义冲突：" + definition.id());
            }
        }
        frozen = true;
    }

    private static void requireOpen() {
        if (frozen) {
            throw new IllegalStateException("内置法术目录已冻结，不允许热注册或注销");
        }
    }

    public static synchronized void clear() {
        // Clearing is allowed only before freeze.
        requireOpen();
        snapshot = empty();
    }
}
