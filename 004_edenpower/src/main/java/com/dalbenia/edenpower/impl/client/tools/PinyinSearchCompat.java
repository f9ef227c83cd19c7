/*
 * Matches text against a query using an optional pinyin-matching library reached by reflection,
 * and falls back to a plain substring test when that library is missing. The library's static
 * method is looked up once, under a lock. The volatile state lets later calls skip the lock, and a
 * failed lookup is remembered as ABSENT so it is never retried. Callers pass text and query
 * already lowercased.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.lang.reflect.Method;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PinyinSearchCompat {

    private static final String MATCH_CLASS = "me.towdium.jecharacters.utils.Match";
    private static final String MATCH_METHOD = "contains";

    // 首次使用时探测一次，不会重复抛出异常
    private static final int UNRESOLVED = 0;
    private static final int READY = 1;
    private static final int ABSENT = 2;
    private static volatile int state = UNRESOLVED;
    private static volatile @Nullable Method containsMethod;

    private PinyinSearchCompat() {
    }

    // 拼音检索，不可用时退回子串包含
    public static boolean matches(@NotNull String text, @NotNull String query) {
        if (query.isEmpty()) return true;
        var bridge = containsMethod();
        if (bridge != null) {
            try {
                // A null or non-Boolean result counts as no match. Any throwable from invoke falls
                // through to the substring test.
                return Boolean.TRUE.equals(bridge.invoke(null, text, query));
            } catch (Throwable ignored) {
                // 降级到直接子串包含
            }
        }
        return text.contains(query);
    }

    // 拼音检索当前是否可用
    public static boolean pinyinSearchActive() {
        return containsMethod() != null;
    }

    private static @Nullable Method containsMethod() {
        if (state == READY) return containsMethod;
        if (state == ABSENT) return null;
        synchronized (PinyinSearchCompat.class) {
            if (state != UNRESOLVED) return state == READY ? containsMethod : null;
            // ABSENT is set before the attempt, so any throw, including linkage errors, leaves the
            // lookup settled. READY is written after containsMethod, so a reader that sees READY
            // also sees the method.
            state = ABSENT;
            try {
                var matchClass = Class.forName(MATCH_CLASS, true, PinyinSearchCompat.class.getClassLoader());
                // The static method contains(String, CharSequence) is invoked with a null receiver
                // in matches.
                containsMethod = matchClass.getMethod(MATCH_METHOD, String.class, CharSequence.class);
                state = READY;
                return containsMethod;
            } catch (Throwable ignored) {
                containsMethod = null;
                return null;
            }
        }
    }
}
