/*
 * PageDeck holds the tab pages built from contributions, keyed by id in insertion order, and
 * routes calls by id to the matching page. Each contribution has a card page, an optional row page
 * and an optional detail page. One page object may serve several contributions, so a deduplicated
 * list is kept for the broadcast calls reposition and pollProjections. Unknown ids and a missing
 * detail page raise IllegalArgumentException.
 */
package com.dalbenia.edenpower.impl.client.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 标签页对列表/详情投影的借用关系；主控制器只把标识传给这里。
 */
public final class PageDeck<H> {

    public record Contribution<H>(String id, MainTabPage<H> cards, MainTabPage<H> rows, MainTabPage<H> detail) {

        /**
         * The id must be non-blank and cards non-null, while rows and detail may be null.
         */
        public Contribution {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("页面标识不能为空");
            Objects.requireNonNull(cards, "缺少默认页面");
        }

        public MainTabPage<H> select(boolean list) {
            // The order of precedence is: a full-page detail wins, then rows when a list is
            // requested and rows exist, otherwise cards. Example: list true with rows null returns
            // cards.
            return detail != null && detail.usesFullPage() ? detail : list && rows != null ? rows : cards;
        }
    }

    private final Map<String, Contribution<H>> pages;
    private final List<MainTabPage<H>> unique;

    public PageDeck(List<Contribution<H>> contributions) {
        LinkedHashMap<String, Contribution<H>> entries = new LinkedHashMap<>();
        // The identity set deduplicates pages by reference, not equals, so two equal but distinct
        // page objects are both kept.
        Set<MainTabPage<H>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<MainTabPage<H>> projections = new ArrayList<>();
        for (Contribution<H> page : contributions) {
            if (entries.putIfAbsent(page.id(), page) != null) {
                throw new IllegalArgumentException("重复页面：" + page.id());
            }
            for (MainTabPage<H> view : Arrays.asList(page.cards(), page.rows(), page.detail())) {
                // The unique list keeps first-appearance order, checking cards, rows and detail
                // within each contribution.
                if (view != null && seen.add(view)) projections.add(view);
            }
        }
        // Empty input is rejected only after the loop, so an empty list always fails here.
        if (entries.isEmpty()) throw new IllegalArgumentException("页面集合不能为空");
        pages = Collections.unmodifiableMap(entries);
        unique = List.copyOf(projections);
    }

    public MainTabPage<H> select(String id, boolean list) {
        return required(id).select(list);
    }

    public boolean detailOpen(String id) {
        MainTabPage<H> detail = required(id).detail();
        return detail != null && detail.usesFullPage();
    }

    public void open(String id, H host, String subject) {
        detail(id).openSubject(host, subject);
    }

    public void close(String id, H host) {
        detail(id).closeSubject(host);
    }

    public void synchronize(String id) {
        detail(id).synchronize();
    }

    /**
     * 把新的内容坐标分发给每个去重后的页面。
     */
    public void reposition(int contentLeft, int contentTop) {
        unique.forEach(page -> page.reposition(contentLeft, contentTop));
    }

    public boolean pollProjections(H host, String selectedId) {
        Contribution<H> selectedPage = required(selectedId);
        boolean rebuild = false;
        for (MainTabPage<H> page : unique) {
            // A page counts as active when it is any of the selected contribution's three pages,
            // even if other contributions share it.
            boolean active = page == selectedPage.cards()
                    || page == selectedPage.rows()
                    || page == selectedPage.detail();
            // The |= operator does not short-circuit, so every page is still polled after one has
            // asked for a rebuild.
            rebuild |= page.pollProjection(host, active);
        }
        return rebuild;
    }

    public List<String> ids() {
        // Returns an immutable snapshot of the ids in registration order.
        return List.copyOf(pages.keySet());
    }

    private MainTabPage<H> detail(String id) {
        MainTabPage<H> detail = required(id).detail();
        if (detail == null) throw new IllegalArgumentException("页面没有详情贡献：" + id);
        return detail;
    }

    private Contribution<H> required(String id) {
        Contribution<H> page = pages.get(id);
        if (page == null) throw new IllegalArgumentException("页面未装配：" + id);
        return page;
    }
}
