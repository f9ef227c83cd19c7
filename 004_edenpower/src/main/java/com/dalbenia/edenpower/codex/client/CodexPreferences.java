/*
 * One global slot for the client's codex display preferences. install must run once before any
 * store() call; a second install or an early store() throws IllegalStateException, and
 * synchronized install stops two racing installs from both succeeding.
 */
package com.dalbenia.edenpower.codex.client;

import java.util.List;
import java.util.Objects;

// 客户端个人展示偏好的存储契约：顺序、收藏、详情顺序与排序方式；只能装配一次。
public final class CodexPreferences {
    private static volatile Store store;

    private CodexPreferences() {
    }

    public static synchronized void install(Store target) {
        Objects.requireNonNull(target);
        if (store != null) {
            throw new IllegalStateException("图鉴偏好已装配");
        }
        store = target;
    }

    public static Store store() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        Store target = store;
        if (target == null) {
            throw new IllegalStateException("图鉴偏好尚未装配");
        }
        return target;
    }

    public interface Store {
        List<String> order();

        void order(List<String> value);

        List<String> favorites();

        void favorites(List<String> value);

        List<String> detailOrder();

        void detailOrder(List<String> value);

        boolean sortByName();

        boolean descending();
    }
}
