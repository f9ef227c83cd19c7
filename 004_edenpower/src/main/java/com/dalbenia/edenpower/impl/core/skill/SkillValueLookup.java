/*
 * Resolves skill definitions through two lookup functions, one per logical side, each bindable
 * once; until bound, each returns null for every id. value turns a skill's per-level numbers into
 * a finite float inside the given bounds, falling back to a default table and then a fallback
 * number.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.Objects;
import java.util.function.Function;

import net.neoforged.fml.util.thread.EffectiveSide;

/** 技能静态定义查询；客户端和服务端目录独立装配。 */
public final class SkillValueLookup {
    private static volatile Function<String, ? extends SkillView> clientLookup = id -> null;
    /**
     * Plain booleans suffice because they are read and written only inside the synchronized bind
     * methods.
     */
    private static boolean clientBound;
    private static volatile Function<String, ? extends SkillView> serverLookup = id -> null;
    private static boolean serverBound;

    private SkillValueLookup() {}

    public static synchronized void bindClient(Function<String, ? extends SkillView> lookup) {
        Objects.requireNonNull(lookup, "客户端定义查询不能为空");
        if (clientBound) {
            throw new IllegalStateException("客户端定义查询已装配");
        }
        clientLookup = lookup;
        clientBound = true;
    }

    public static synchronized void bindServer(Function<String, ? extends SkillView> lookup) {
        Objects.requireNonNull(lookup, "服务端定义查询不能为空");
        if (serverBound) {
            throw new IllegalStateException("服务端定义查询已装配");
        }
        serverLookup = lookup;
        serverBound = true;
    }

    public static SkillView serverSkill(String id) {
        // Always uses the server lookup, whatever the current side.
        return serverLookup.apply(id);
    }

    /** 英文：Resolve the side-specific immutable skill definition.
     * 中文：返回当前逻辑侧绑定的不可变技能定义。 */
    public static SkillView skill(String id) {
        // EffectiveSide judges the side from the current thread, so the same call gives client or
        // server definitions depending on where it runs.
        return EffectiveSide.get().isClient() ? clientLookup.apply(id) : serverLookup.apply(id);
    }

    public static float value(String id, String key, int level, ValueSet defaults, float fallback, float minimum, float maximum) {
        // Bounds are checked first, so bad bounds throw even when the skill is missing.
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum > maximum) {
            throw new IllegalArgumentException("技能数值上下限无效");
        }
        Objects.requireNonNull(id, "技能 id 不能为空");
        Objects.requireNonNull(key, "数值键不能为空");
        SkillView skill = skill(id);
        // The skill's own table for key comes first, then defaults, then fallback; an unknown
        // skill with null defaults returns fallback, clamped.
        ValueSet table = skill == null ? null : skill.getValueSet(key);
        if (table == null) {
            table = defaults;
        }
        float value = table == null ? fallback : table.getValue(level);
        // A NaN or infinite table value falls back, and a non-finite fallback drops to minimum, so
        // the result is finite and in range; e.g. NaN with fallback NaN and range 1 to 5 gives 1.
        if (!Float.isFinite(value)) {
            value = fallback;
        }
        if (!Float.isFinite(value)) {
            value = minimum;
        }
        return Math.clamp(value, minimum, maximum);
    }
}
