/*
 * Gathers skill definitions as raw JSON keyed by lowercase id, then builds them into Skill objects
 * in one pass. preLoadSkill can run once per source; prepareCandidate builds the entries in the
 * map's insertion order and marks skills registered in ActiveSkillRegistry as SPELL-owned. It then
 * resolves references between skills, logging each reference to an unknown skill and sending it to
 * ErrorManager rather than failing. prepareCandidate leaves the maps untouched, so
 * discardPreLoading must empty them before an unrelated load.
 */
package com.dalbenia.edenpower.impl.server.skills;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.DefinitionReferences;
import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * 技能候选装载器：先收集内置定义与覆盖定义的 JSON，再一次性构造候选技能表。
 * 覆盖定义替换同 id 的内置定义并保留其位置，新 id 排在末尾。
 */
public final class SkillLoader {
    /**
     * The type tokens keep generic element types that a Class cannot express, so fromJson returns
     * List<Integer>, List<String> and so on.
     */
    private static final Gson GSON = new Gson();
    private static final Type PRICES = new TypeToken<List<Integer>>() {}.getType();
    private static final Type IDS = new TypeToken<List<String>>() {}.getType();
    private static final Type MODIFIERS = new TypeToken<List<Modifier>>() {}.getType();
    private static final Type VALUES = new TypeToken<Map<String, ValueSet>>() {}.getType();

    /**
     * Insertion order here decides the order of the built candidate list.
     */
    private final Map<String, JsonObject> preloaded = new LinkedHashMap<>();
    /**
     * Maps each id to the tag of the source that last defined it, for error messages.
     */
    private final Map<String, String> sources = new HashMap<>();

    /** A built-in id may appear once; an override replaces whatever stands under its id. */
    public void preLoadSkill(JsonObject skill, String sourceTag, boolean builtin) {
        // Lowercasing with Locale.ROOT makes "Foo" and "foo" the same id. A definition without an
        // "id" key fails here.
        String id = skill.get("id").getAsString().toLowerCase(Locale.ROOT);
        // A built-in is also rejected when an override already holds its id, so built-ins must be
        // preloaded before overrides.
        if (builtin && preloaded.containsKey(id)) {
            throw new IllegalArgumentException("内置技能重复：" + sourceTag);
        }
        preloaded.put(id, skill);
        // The tag is replaced too, so a build error names the overriding source.
        sources.put(id, sourceTag);
    }

    /**
     * Builds every preloaded skill, marks the registered spells as SPELL-owned and resolves the
     * references between skills. References to unknown skills are dropped and reported.
     */
    public List<Skill> prepareCandidate() {
        List<Skill> skills = new ArrayList<>(preloaded.size());
        for (Map.Entry<String, JsonObject> entry : preloaded.entrySet()) {
            try {
                // One invalid definition aborts the whole candidate, with its source tag in the
                // message.
                Skill skill = build(entry.getValue());
                skills.add(ActiveSkillRegistry.contains(skill.getID()) ? skill.withOwner(SkillOwner.SPELL) : skill);
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException("技能定义无效：" + sources.get(entry.getKey()), invalid);
            }
        }
        // Resolution sees the complete list, so a reference may point at a skill defined later.
        DefinitionReferences.Result resolved = DefinitionReferences.resolve(skills);
        for (DefinitionReferences.Missing missing : resolved.missing()) {
            String error = missing.relation() + " -> " + missing.targetId();
            LoggerFactory.getLogger(SkillLoader.class).warn("技能 {} 引用了不存在的技能：{}", missing.skillId(), error);
            ErrorManager.registerSkillError(missing.skillId(), error);
        }
        return resolved.skills();
    }

    /**
     * Clears both maps, making the loader ready for a fresh set of sources.
     */
    public void discardPreLoading() {
        preloaded.clear();
        sources.clear();
    }

    /** The keys are those of Skill's fields; a missing or null optional key reads as unset. */
    private static Skill build(JsonObject json) {
        // A missing or non-object config reads as empty, so every configuration value becomes
        // null.
        JsonObject config = json.has("config") && json.get("config").isJsonObject()
                ? json.getAsJsonObject("config") : new JsonObject();
        // active, id, maximumLevel, type, icon, displayName and description are required; if one
        // is missing an exception is thrown, which prepareCandidate wraps. type must match a
        // SkillType constant name exactly.
        return new Skill(
                json.get("active").getAsBoolean(),
                json.get("id").getAsString(),
                json.get("maximumLevel").getAsInt(),
                value(json, "prices", PRICES),
                Enums.SkillType.valueOf(json.get("type").getAsString()),
                json.has("category") && !json.get("category").isJsonNull() ? json.get("category").getAsString() : "",
                json.get("icon").getAsString(),
                json.get("displayName").getAsString(),
                json.get("description").getAsString(),
                value(json, "modifiers", MODIFIERS),
                value(json, "customValues", VALUES),
                new SkillConfiguration(
                        value(config, "levelRequirement", Integer.class),
                        value(config, "incompatibleSkills", IDS),
                        value(config, "skillPrerequisites", IDS),
                        value(config, "refundable", Boolean.class),
                        value(config, "purchasable", Boolean.class),
                        value(config, "visible", Boolean.class)));
    }

    private static <T> T value(JsonObject object, String key, Type type) {
        JsonElement element = object.get(key);
        // A JSON value of the wrong shape makes Gson throw rather than return null.
        return element == null || element.isJsonNull() ? null : GSON.fromJson(element, type);
    }
}
