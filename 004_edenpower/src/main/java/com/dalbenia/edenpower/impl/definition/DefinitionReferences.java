/*
 * Resolves each skill's raw prerequisite and incompatibility ids against the given collection, in
 * lowercase. It returns the rebuilt skills together with every reference that names no known
 * skill. Incompatibility is made symmetric: if A lists B, then A and B each end up listing the
 * other. Output order follows input order through DefinitionSnapshot, which also throws on
 * duplicate or blank ids.
 */
package com.dalbenia.edenpower.impl.definition;

import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** 规范引用解析与规则对称化，独立于包传输和游戏容器。 */
public final class DefinitionReferences {
    private DefinitionReferences() {}

    public enum Relation { PREREQUISITE, INCOMPATIBILITY }

    public record Missing(String skillId, String targetId, Relation relation) {}

    /**
     * Both lists are copied into immutable lists, so later changes to the caller's lists do not
     * reach the result.
     */
    public record Result(List<Skill> skills, List<Missing> missing) {
        public Result {
            skills = List.copyOf(skills);
            missing = List.copyOf(missing);
        }
    }

    public static Result resolve(Collection<Skill> source) {
        DefinitionSnapshot<Skill> definitions = new DefinitionSnapshot<>(source, Skill::getID);
        LinkedHashMap<String, LinkedHashSet<String>> incompatible = new LinkedHashMap<>();
        LinkedHashMap<String, List<String>> prerequisites = new LinkedHashMap<>();
        ArrayList<Missing> missing = new ArrayList<>();

        for (Skill skill : definitions.entries()) {
            // An empty set is made for every skill before the second pass. That pass adds entries
            // to the target skill's set too, and incompatible.get(id) would return null for a
            // skill not seen yet.
            incompatible.put(skill.getID(), new LinkedHashSet<>());
            // The LinkedHashSet drops repeated prerequisites and keeps them in the order first
            // seen.
            LinkedHashSet<String> required = new LinkedHashSet<>();
            for (String raw : skill.getRawPrerequisites()) {
                // Lowercasing matches the snapshot's keys. A Missing entry records the lowercased
                // id, not the raw one.
                String id = raw.toLowerCase(Locale.ROOT);
                if (definitions.get(id) != null) required.add(id);
                else missing.add(new Missing(skill.getID(), id, Relation.PREREQUISITE));
            }
            prerequisites.put(skill.getID(), List.copyOf(required));
        }

        for (Skill skill : definitions.entries()) {
            for (String raw : skill.getRawIncompatibilities()) {
                String id = raw.toLowerCase(Locale.ROOT);
                if (definitions.get(id) == null) {
                    missing.add(new Missing(skill.getID(), id, Relation.INCOMPATIBILITY));
                    continue;
                }
                // If A lists B and B lists A, the sets remove the duplicates, leaving A={B} and
                // B={A}.
                incompatible.get(skill.getID()).add(id);
                incompatible.get(id).add(skill.getID());
            }
        }
        ArrayList<Skill> result = new ArrayList<>(definitions.entries().size());
        for (Skill skill : definitions.entries())
            result.add(skill.withReferences(List.copyOf(incompatible.get(skill.getID())),
                    prerequisites.get(skill.getID())));
        return new Result(result, missing);
    }
}
