/*
 * Reorders, in place, only the accepted requested keys inside a mutable string list, and leaves
 * every other entry where it was.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

/** 按请求顺序重排列表中被接受的那部分键,其余项保持原位 */
public final class SubsetOrder {

    private SubsetOrder() {
    }

    /**
     * 未被请求的项留在原位;请求中尚未出现在 stored 里的键追加到末尾,然后被请求的键按请求顺序依次填入它们占据的位置。
     *
     * @return 是否存在有效请求键(false 表示 stored 未改动)
     */
    public static boolean apply(List<String> stored, List<String> requested, Predicate<String> accept) {
        // Null, blank and rejected keys are dropped, and the LinkedHashSet keeps the request order
        // and the first occurrence of a repeated key.
        LinkedHashSet<String> display = new LinkedHashSet<>();
        for (String key : requested) {
            if (key != null && !key.isBlank() && accept.test(key)) {
                display.add(key);
            }
        }
        if (display.isEmpty()) {
            return false;
        }
        HashSet<String> known = new HashSet<>(stored);
        for (String key : display) {
            if (known.add(key)) {
                stored.add(key);
            }
        }
        Iterator<String> next = display.iterator();
        // With stored [a,b] and request [x,a], x was appended to give [a,b,x], so slot 0 takes x
        // and slot 2 takes a, which gives [x,b,a].
        for (int i = 0; i < stored.size() && next.hasNext(); i++) {
            if (display.contains(stored.get(i))) {
                stored.set(i, next.next());
            }
        }
        return true;
    }
}
