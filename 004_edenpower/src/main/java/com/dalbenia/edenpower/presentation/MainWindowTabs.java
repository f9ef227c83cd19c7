/*
 * Tracks which main-window tab is active (a contributed tab, a category or a built-in main tab), a
 * search query per tab, and an eight-slot paged window over a user-ordered tab list. The persisted
 * order loads lazily on first display access, is reconciled against the Catalog by syncKnown, and
 * is filtered into a cached displayOrder that mutations and catalogChanged invalidate. Selections
 * write the last tab to the Store, while order changes persist only through saveOrder.
 * RuntimeExceptions from the Store are swallowed.
 */
package com.dalbenia.edenpower.presentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 主窗口标签、分类和搜索：会话语义与持久化分离。 */
public final class MainWindowTabs {
    public static final String TAB_ALL = "ability";
    public static final String TAB_BOOKMARKS = "bookmarks";
    public static final String TAB_IDENTITY = "identity";
    public static final String TAB_BESTIARY = "bestiary";
    public static final String DEFAULT_TAB = TAB_IDENTITY;
    /**
     * Number of tabs shown per page; paging and ensureVisible move windowOffset in whole multiples
     * of it.
     */
    public static final int TAB_SLOT_COUNT = 8;

    private static final String CATEGORY_PREFIX = "category:";

    public interface Store {
        List<String> tabOrder();
        String lastTab();
        void saveTabOrder(List<String> order);
        void saveLastTab(String tabKey);
    }

    public interface Catalog {
        List<String> categoryIds();
        boolean categoryExists(String categoryId);
        List<String> contributedTabIds();
        boolean contributedTabExists(String tabKey);

        default boolean builtinTabAvailable(String tabKey) {
            return true;
        }
    }

    /** 旧默认顺序；仅作为未自定义时的旧默认迁移信号。 */
    private static final List<String> LEGACY_DEFAULT_ORDER =
            List.of(TAB_ALL, TAB_BOOKMARKS, TAB_IDENTITY, "search", TAB_BESTIARY);

    private final Store store;
    private final Catalog catalog;
    private final List<String> defaultOrder;
    /**
     * Full working order, including category keys whose category no longer exists; displayOrder is
     * the filtered view of it.
     */
    private final List<String> tabOrder = new ArrayList<>();
    private final Map<String, String> searchQueries = new HashMap<>();

    private List<String> displayOrder;
    private int windowOffset;
    private boolean orderLoaded;
    private boolean lastTabRestored;
    private String mainTab = TAB_ALL;
    private String categoryId = "";
    private String contributedTab;

    public MainWindowTabs(Store store, Catalog catalog, List<String> defaultOrder) {
        this.store = Objects.requireNonNull(store);
        this.catalog = Objects.requireNonNull(catalog);
        this.defaultOrder = List.copyOf(defaultOrder);
        // List.copyOf isolates the default from the caller's list. An empty default is rejected
        // because ensureOrderLoaded falls back to it.
        if (this.defaultOrder.isEmpty()) throw new IllegalArgumentException("默认页签顺序不能为空");
    }

    public static String categoryKey(String id) { return CATEGORY_PREFIX + id; }
    public static boolean isCategoryKey(String key) { return key != null && key.startsWith(CATEGORY_PREFIX); }
    public static String categoryId(String key) { return isCategoryKey(key) ? key.substring(CATEGORY_PREFIX.length()) : null; }

    /**
     * Precedence is the contributed tab, then the category (as category:id), then the main tab.
     */
    public String currentKey() {
        if (contributedTab != null) return contributedTab;
        if (!categoryId.isEmpty()) return categoryKey(categoryId);
        return mainTab;
    }

    public String mainTab() { return mainTab; }
    public String categoryId() { return categoryId; }
    public String contributedTab() { return contributedTab; }
    public boolean isContributed(String key) { return catalog.contributedTabExists(key); }

    /** 每个会话读取一次上次停留位置；恢复的选择不回写。 */
    public void restoreLastTab() {
        // The flag is set before reading, so a failing store still counts as restored;
        // clearSession resets it. A null or blank stored key falls back to DEFAULT_TAB.
        if (lastTabRestored) return;
        lastTabRestored = true;
        String key = null;
        try {
            key = store.lastTab();
        } catch (RuntimeException ignored) {
        }
        apply(key == null || key.isBlank() ? DEFAULT_TAB : key);
    }

    public void select(String key) {
        // Restoring first keeps a later restoreLastTab from overwriting this explicit choice.
        restoreLastTab();
        apply(Objects.requireNonNull(key));
        ensureVisible(key);
        persistLastTab();
    }

    public void selectMain(String key) {
        applyMain(key);
        persistLastTab();
    }

    /** 切换主页签但不写回上次页签。 */
    public void forceMain(String key) {
        applyMain(key);
    }

    public void selectCategory(String id) {
        // The id is not checked against the catalog here; validateCurrentCategory and displayOrder
        // deal with a missing category later.
        contributedTab = null;
        categoryId = Objects.requireNonNull(id);
        mainTab = TAB_ALL;
        persistLastTab();
    }

    /** 切换到已登记的外部贡献页；未登记 key 抛出异常。 */
    public void selectContributed(String key) {
        if (!catalog.contributedTabExists(key)) {
            throw new IllegalArgumentException("未知贡献页签：" + key);
        }
        contributedTab = key;
        categoryId = "";
        mainTab = TAB_ALL;
        persistLastTab();
    }

    public boolean isActive(String key) {
        // A contributed key is active only as the contributed tab, and while one is open no
        // category or main key is active.
        if (catalog.contributedTabExists(key)) return key.equals(contributedTab);
        if (contributedTab != null) return false;
        String dynamic = categoryId(key);
        if (dynamic != null) return dynamic.equals(categoryId);
        return key.equals(mainTab);
    }

    public void validateCurrentCategory() {
        // 当前分类已失效时回落到全部页签。
        if (!categoryId.isEmpty() && !catalog.categoryExists(categoryId)) {
            categoryId = "";
            mainTab = TAB_ALL;
            contributedTab = null;
            persistLastTab();
        }
    }

    public void catalogChanged() {
        // Before the order is loaded, ensureOrderLoaded runs syncKnown itself.
        if (orderLoaded) syncKnown();
        displayOrder = null;
    }

    /**
     * Example: 11 visible tabs at offset 8 give 3 slots.
     */
    public int visibleCount() { return Math.min(TAB_SLOT_COUNT, displayOrder().size() - Math.min(windowOffset, displayOrder().size())); }

    public String keyAt(int slot) {
        List<String> order = displayOrder();
        int index = windowOffset + slot;
        return slot < 0 || index < 0 || index >= order.size() ? null : order.get(index);
    }

    public int slotOf(String key) {
        int index = displayOrder().indexOf(key);
        int slot = index - windowOffset;
        return index < 0 || slot < 0 || slot >= TAB_SLOT_COUNT ? -1 : slot;
    }

    /** 目标槽位相对当前窗口偏移解析；不持久化，保存需调用 {@link #saveOrder}。 */
    public void moveToSlot(String key, int targetSlot) {
        List<String> order = displayOrder();
        if (order.isEmpty()) return;
        // The slot is clamped into the display list, but the move happens in tabOrder, which can
        // hold hidden category keys. Example: with [A,B,C,D], moving A onto C's slot removes A,
        // finds C at index 1 and adds one because A came from before, giving [B,C,A,D]. Moving D
        // onto B gives [A,D,B,C].
        int targetIndex = Math.max(0, Math.min(order.size() - 1, windowOffset + targetSlot));
        String targetKey = order.get(targetIndex);
        int from = tabOrder.indexOf(key);
        int to = tabOrder.indexOf(targetKey);
        if (from < 0 || to < 0 || from == to) return;
        tabOrder.remove(from);
        int insertAt = tabOrder.indexOf(targetKey);
        if (from < to) insertAt++;
        tabOrder.add(insertAt, key);
        displayOrder = null;
    }

    public void saveOrder() {
        try {
            store.saveTabOrder(List.copyOf(tabOrder));
        } catch (RuntimeException ignored) {
        }
    }

    public boolean canPageRight() { return windowOffset + TAB_SLOT_COUNT < displayOrder().size(); }
    public boolean canPageLeft() { return windowOffset > 0; }

    public void pageRight() {
        if (canPageRight()) windowOffset += TAB_SLOT_COUNT;
    }

    public void pageLeft() {
        if (canPageLeft()) windowOffset = Math.max(0, windowOffset - TAB_SLOT_COUNT);
    }

    /** 目标位于可见窗口之外时翻到其所在页；返回是否发生滚动。 */
    public boolean ensureVisible(String key) {
        int index = displayOrder().indexOf(key);
        if (index < 0) return false;
        // Snaps to the start of the page holding the key, so index 10 gives offset 8.
        int desired = (index / TAB_SLOT_COUNT) * TAB_SLOT_COUNT;
        if (desired == windowOffset) return false;
        windowOffset = desired;
        return true;
    }

    /**
     * Queries are keyed by currentKey, so each main tab, category and contributed page keeps its
     * own text.
     */
    public String searchQuery() { return searchQueries.getOrDefault(currentKey(), ""); }
    public void setSearchQuery(String query) { searchQueries.put(currentKey(), Objects.requireNonNull(query)); }
    public void clearSearchQueries() { searchQueries.clear(); }

    /** 只清会话状态；持久页签顺序不变。 */
    public void clearSession() {
        searchQueries.clear();
        windowOffset = 0;
        categoryId = "";
        mainTab = TAB_ALL;
        contributedTab = null;
        displayOrder = null;
        // Resetting this lets the next select or restoreLastTab read the stored last tab again;
        // orderLoaded and tabOrder stay as loaded.
        lastTabRestored = false;
    }

    private void apply(String key) {
        if (catalog.contributedTabExists(key)) {
            contributedTab = key;
            categoryId = "";
            mainTab = TAB_ALL;
            return;
        }
        String dynamic = categoryId(key);
        if (dynamic != null) {
            contributedTab = null;
            categoryId = dynamic;
            mainTab = TAB_ALL;
            return;
        }
        applyMain(key);
    }

    private void applyMain(String key) {
        contributedTab = null;
        categoryId = "";
        // Only identity survives unchanged, and bestiary only when the catalog offers it. Any
        // other key, including TAB_BOOKMARKS or an unknown string, becomes TAB_ALL.
        mainTab = switch (key) {
            case TAB_IDENTITY -> key;
            case TAB_BESTIARY -> catalog.builtinTabAvailable(TAB_BESTIARY) ? key : TAB_ALL;
            default -> TAB_ALL;
        };
    }

    private void persistLastTab() {
        try {
            store.saveLastTab(currentKey());
        } catch (RuntimeException ignored) {
        }
    }

    private List<String> displayOrder() {
        ensureOrderLoaded();
        if (displayOrder == null) {
            ArrayList<String> visible = new ArrayList<>();
            for (String key : tabOrder) {
                String dynamic = categoryId(key);
                // Category keys whose category is gone stay in tabOrder but are hidden here, while
                // non-category keys always show.
                if (dynamic == null || catalog.categoryExists(dynamic)) visible.add(key);
            }
            displayOrder = List.copyOf(visible);
            // Clamps the offset to the last page start: 9 tabs give 8, and exactly 8 tabs give 0.
            int maxOffset = displayOrder.isEmpty() ? 0 : ((displayOrder.size() - 1) / TAB_SLOT_COUNT) * TAB_SLOT_COUNT;
            windowOffset = Math.min(windowOffset, maxOffset);
        }
        return displayOrder;
    }

    private void ensureOrderLoaded() {
        if (orderLoaded) return;
        orderLoaded = true;
        List<String> stored = null;
        try {
            stored = store.tabOrder();
        } catch (RuntimeException ignored) {
        }
        if (stored != null) {
            for (String key : stored) {
                // Null, blank and duplicate stored keys are dropped, and first occurrences are
                // kept.
                if (key != null && !key.isBlank() && !tabOrder.contains(key)) tabOrder.add(key);
            }
        }
        if (tabOrder.isEmpty()) {
            // A failed store read leaves stored null, so it also ends up here.
            tabOrder.addAll(defaultOrder);
        } else if (tabOrder.equals(LEGACY_DEFAULT_ORDER)) {
            // 只有完全等于旧默认值才视为未自定义；显式保存的新顺序不会误命中。
            tabOrder.clear();
            tabOrder.addAll(defaultOrder);
        }
        syncKnown();
    }

    /** 删除未知的非分类页签，并把新分类插在图鉴前；已有顺序保持不变。 */
    private void syncKnown() {
        // Holds the known keys in insertion order: ability, identity, each category, bestiary if
        // available, then contributed tabs. This order decides where missing keys are appended.
        LinkedHashSet<String> known = new LinkedHashSet<>();
        known.add(TAB_ALL);
        known.add(TAB_IDENTITY);
        for (String id : catalog.categoryIds()) {
            known.add(categoryKey(id));
        }
        if (catalog.builtinTabAvailable(TAB_BESTIARY)) known.add(TAB_BESTIARY);
        known.addAll(catalog.contributedTabIds());
        // Unknown category keys survive here, and displayOrder hides them. Any other key not in
        // known is removed, for example TAB_BOOKMARKS unless the catalog contributes it.
        tabOrder.removeIf(candidate -> !known.contains(candidate) && !isCategoryKey(candidate));

        for (String key : known) {
            if (tabOrder.contains(key)) continue;
            if (isCategoryKey(key)) {
                // A missing category key goes just before bestiary when bestiary is present;
                // otherwise it is appended like every other missing key.
                int bestiary = tabOrder.indexOf(TAB_BESTIARY);
                if (bestiary >= 0) {
                    tabOrder.add(bestiary, key);
                    continue;
                }
            }
            tabOrder.add(key);
        }
        displayOrder = null;
    }

}
