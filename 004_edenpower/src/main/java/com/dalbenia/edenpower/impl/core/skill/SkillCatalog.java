/*
 * Holds the skill definitions as one immutable snapshot published through a volatile field, so
 * definitions, bindings, priority-sorted behaviors, categories and a generation number are read
 * together. Every writer is synchronized, builds a whole new snapshot through create, and raises
 * the generation with incrementExact, which throws rather than wrapping on overflow. Readers take
 * no lock and see either the old snapshot or the new one, never a mix.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.impl.definition.Category;
import com.dalbenia.edenpower.impl.definition.DefinitionSnapshot;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.server.skills.SkillBinding;
import com.dalbenia.edenpower.impl.server.skills.SkillDataRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class SkillCatalog {
    private static final SkillCatalog INSTANCE = new SkillCatalog();

    private record Snapshot(
            DefinitionSnapshot<Skill> definitions,
            List<SkillView> views,
            Map<String, SkillBinding> bindings,
            List<SkillBinding> behaviors,
            int generation,
            Map<String, Category> categories) {}

    /**
     * Starts empty at generation 0 with no categories, so the first replacement publishes
     * generation 1.
     */
    private volatile Snapshot snapshot = create(List.of(), 0, Map.of());

    private SkillCatalog() {}

    public static SkillCatalog get() {
        return INSTANCE;
    }

    public int getGeneration() {
        return snapshot.generation();
    }

    public record Configuration(
            List<Skill> skills,
            Map<String, Category> categories,
            int generation) {}

    /** 同一个快照中携带的技能与分类不可能被另一只观察者拆开读取。 */
    public Configuration configuration() {
        // Reading the volatile field once keeps skills, categories and generation from the same
        // snapshot even if a replacement lands meanwhile.
        Snapshot current = snapshot;
        return new Configuration(current.definitions().entries(), current.categories(), current.generation());
    }

    private static Snapshot create(Collection<Skill> source, int generation, Map<String, Category> categories) {
        DefinitionSnapshot<Skill> definitions = new DefinitionSnapshot<>(source, Skill::getID);
        // Insertion order follows definitions.entries(); a skill for which SkillDataRegistry.bind
        // returns null gets no binding and so no runtime behavior.
        LinkedHashMap<String, SkillBinding> bindings = new LinkedHashMap<>();
        for (Skill definition : definitions.entries()) {
            SkillBinding binding = SkillDataRegistry.bind(definition);
            if (binding != null) {
                bindings.put(definition.getID(), binding);
            }
        }
        // Highest priority first; sorting an ordered stream is stable, so priorities 1, 5, 5
        // become 5, 5, 1 with the two 5s kept in definition order.
        List<SkillBinding> sorted = bindings.values().stream()
                .sorted(Comparator.comparingInt(SkillBinding::priority).reversed())
                .toList();
        // Views and behaviors are immutable lists and bindings is wrapped unmodifiable, so
        // handed-out collections can't change the published snapshot; Map.copyOf also rejects null
        // keys or values.
        return new Snapshot(definitions,
                List.copyOf(definitions.entries()),
                Collections.unmodifiableMap(bindings),
                sorted,
                generation,
                Map.copyOf(categories));
    }

    /** 英文：Replace definitions in one atomic step.
     * 中文：一次性原子替换全部技能定义。 */
    public synchronized void replaceAll(Collection<Skill> candidates) {
        // Keeps the current categories and changes only the skills.
        snapshot = create(candidates, Math.incrementExact(snapshot.generation()), snapshot.categories());
    }

    /** 在同一代快照原子发布全部技能和分类元数据。 */
    public synchronized void replaceConfiguration(Collection<Skill> skills, Map<String, Category> categories) {
        // Skills and categories are swapped together under the next generation.
        snapshot = create(skills, Math.incrementExact(snapshot.generation()), categories);
    }

    public Map<String, Category> categories() {
        return snapshot.categories();
    }

    public synchronized void registerSkill(Skill skill) {
        // Copying the id map means a skill with an existing id is overwritten in place and a new
        // id is added after the others.
        LinkedHashMap<String, Skill> candidates = new LinkedHashMap<>(snapshot.definitions().byId());
        candidates.put(skill.getID(), skill);
        // Each registration rebuilds every binding and raises the generation once.
        replaceAll(candidates.values());
    }

    public synchronized void buildSortedBehaviors() {
        // Republishes the same definitions, which reruns SkillDataRegistry.bind and re-sorts
        // behaviors under a new generation.
        replaceAll(snapshot.definitions().entries());
    }

    public synchronized void clearSkills() {
        // Unlike replaceAll this also drops the categories; the generation still rises so
        // observers notice the clear.
        snapshot = create(List.of(), Math.incrementExact(snapshot.generation()), Map.of());
    }

    @Nullable
    public Skill getSkill(String id) {
        return snapshot.definitions().get(id);
    }

    @Nullable
    public SkillView getISkill(String id) {
        // Returns the same object as getSkill, typed as the read-only SkillView.
        return getSkill(id);
    }

    public boolean isSkillLoaded(String id) {
        return getSkill(id) != null;
    }

    public List<Skill> getAllSkills() {
        return snapshot.definitions().entries();
    }

    public List<SkillView> getAllISkills() {
        return snapshot.views();
    }

    public List<SkillBinding> getSortedBehaviorSkills() {
        return snapshot.behaviors();
    }

    /** 英文：Resolve runtime behavior by skill id.
     * 中文：按技能 id 解析运行时行为实现。 */
    @Nullable
    public SkillBinding getBinding(String id) {
        // Lowercases with Locale.ROOT so the result doesn't depend on the default locale; getSkill
        // passes its id unchanged.
        return id == null ? null : snapshot.bindings().get(id.toLowerCase(Locale.ROOT));
    }
}
