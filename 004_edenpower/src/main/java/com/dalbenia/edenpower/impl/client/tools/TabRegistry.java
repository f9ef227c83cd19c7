/*
 * Collects contributed main-window tabs, checks them once in install, and then serves read-only
 * lookups. register queues tabs until install merges them after the given definitions, rejects
 * reserved, category and duplicate ids, sorts the result and swaps in a new Catalog. After that,
 * both register and install throw. The readers get, contains, all and ids take no lock and see the
 * empty catalog until install succeeds.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.bootstrap.MainWindowComposition;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.view.TabRegistration;
import com.dalbenia.edenpower.presentation.MainWindowTabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class TabRegistry {

    /** 不可变目录:映射与排序列表成对发布,读侧一次取快照,不会索引先于列表换代 */
    private record Catalog(
            Map<String, TabRegistration<MainGUI>> index,
            List<TabRegistration<MainGUI>> ordered) {
    }

    /**
     * Volatile so that lock-free readers see the whole catalog that install publishes, and each
     * reader dereferences it once per call.
     */
    private static volatile Catalog catalog = new Catalog(Map.of(), List.of());

    /**
     * Only read and written inside synchronized methods.
     */
    private static boolean installed;

    /** 保留键:内置页签占用,贡献页签不可使用 */
    private static final Set<String> RESERVED = Set.of("ability", "bookmarks", "identity", "bestiary");

    /** 装配前登记的贡献页签:install 时排在定义之后一并提交 */
    private static final List<TabRegistration<MainGUI>> registered = new ArrayList<>();

    private TabRegistry() {
    }

    public static synchronized void register(TabRegistration<MainGUI> tab) {
        if (installed) {
            throw new IllegalStateException("页签目录已冻结");
        }
        registered.add(tab);
    }

    /** 完成装配:一次提交全部贡献页签,之后目录冻结;保留键与分类键均视为冲突拒装 */
    public static synchronized void install(List<TabRegistration<MainGUI>> definitions) {
        if (installed) {
            throw new IllegalStateException("页签目录已冻结");
        }
        LinkedHashMap<String, TabRegistration<MainGUI>> index = new LinkedHashMap<>();
        // Works on a copy of the caller's list and the registered tabs. Any rejection throws before
        // catalog is replaced, so the empty catalog stays and install may be called again.
        for (TabRegistration<MainGUI> tab : Stream.concat(definitions.stream(), registered.stream()).toList()) {
            if (RESERVED.contains(tab.id()) || MainWindowTabs.isCategoryKey(tab.id())) {
                throw new IllegalArgumentException("贡献页签不能覆盖保留键：" + tab.id());
            }
            // putIfAbsent returns the earlier tab for a repeated id, so the first duplicate aborts
            // the whole install.
            if (index.putIfAbsent(tab.id(), tab) != null) {
                throw new IllegalArgumentException("页签重复：" + tab.id());
            }
        }
        // Sorted by order, with ties broken by id; for example, orders 5 "b", 5 "a" and 1 "c" give
        // c, a, b.
        List<TabRegistration<MainGUI>> ordered = index.values().stream()
                .sorted(Comparator.comparingInt(TabRegistration<MainGUI>::order)
                        .thenComparing(TabRegistration<MainGUI>::id))
                .toList();
        catalog = new Catalog(Collections.unmodifiableMap(index), ordered);
        installed = true;
        // Notified only after the new catalog is visible and the registry is frozen.
        MainWindowComposition.tabsChanged();
    }

    public static TabRegistration<MainGUI> get(String id) {
        return id == null ? null : catalog.index().get(id);
    }

    public static boolean contains(String id) {
        return id != null && catalog.index().containsKey(id);
    }

    /** 按 order、id 排序的贡献页签 */
    public static List<TabRegistration<MainGUI>> all() {
        return catalog.ordered();
    }

    public static List<String> ids() {
        // Follows the LinkedHashMap insertion order (definitions first, then registered tabs), not
        // the sorted order of all().
        return List.copyOf(catalog.index().keySet());
    }
}
