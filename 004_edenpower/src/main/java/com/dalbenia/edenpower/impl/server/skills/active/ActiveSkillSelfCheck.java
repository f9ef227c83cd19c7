/*
 * Checks the built-in spell catalog. run() requires ActiveSkillRegistry's IDs to equal the IDs
 * from ActiveSkills.definitions in the same order, then calls validate on every registered
 * definition. It gathers every failure, logs each one and throws a single IllegalStateException.
 * It returns 0 only when nothing failed.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import java.util.ArrayList;
import java.util.List;

/** 内置法术目录的配置自检。 */
public final class ActiveSkillSelfCheck {
    private ActiveSkillSelfCheck() {}
    public static int run() {
        ArrayList<String> problems = new ArrayList<>();
        List<String> expected = ActiveSkills.definitions().stream().map(SpellDefinition::id).toList();
        // List equality depends on order, so the same IDs in a different order still count as a
        // problem.
        if (!ActiveSkillRegistry.ids().equals(expected)) {
            problems.add("内置法术目录的 ID 或顺序与装配清单不一致");
        }
        for (SpellDefinition definition : ActiveSkillRegistry.definitions().values()) {
            try {
                definition.validate();
            } catch (RuntimeException error) {
                problems.add(error.getMessage());
            }
        }
        if (!problems.isEmpty()) {
            for (String problem : problems) LogUtils.getLogger().error("[Eden Power][ActiveSkillSelfCheck] {}", problem);
            throw new IllegalStateException("内置法术目录自检失败：" + problems);
        }
        return 0;
    }
}
