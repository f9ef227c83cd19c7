/*
 * Builds the favorites sub-page of the bestiary. Favorite mob ids are put into display order,
 * filtered by the search query, and kept only when the client codex cache has an entry for them.
 * The static mobs list feeds both the card view and the row view, so both layouts show the same
 * mobs in the same order for a given query. Each call recomputes the list from scratch.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.screen.BestiaryRowWidget;
import com.dalbenia.edenpower.impl.client.screen.BestiaryWidget;
import com.dalbenia.edenpower.impl.client.tools.BestiaryFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.BestiarySortingTools;
import com.dalbenia.edenpower.impl.client.tools.MainTabSearchTools;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

// 收藏生物子页的候选构造：按显示顺序筛出匹配搜索且有图鉴数据的收藏生物。
public final class CodexBookmarks<H extends DomainPageHost & CollectionPageHost> implements BookmarkSection<H> {
    /**
     * Pairs a mob id with its cached codex entry so each widget constructor receives both without
     * a second cache lookup.
     */
    public record Mob(ResourceLocation id, CodexEntry data) {
    }

    public static List<Mob> mobs(String query) {
        List<Mob> result = new ArrayList<>();
        for (ResourceLocation id : BestiarySortingTools.orderForDisplay(BestiaryFavoriteTools.favoriteMobs())) {
            if (!MainTabSearchTools.matchesBestiaryMob(id, query)) {
                continue;
            }
            // A favorite with no cached entry is dropped rather than shown as an empty card;
            // filtering keeps the order that orderForDisplay produced.
            CodexEntry data = ClientCodexCache.getFor(id);
            if (data != null) {
                result.add(new Mob(id, data));
            }
        }
        return result;
    }

    @Override
    public List<BestiaryWidget> cards(H host, String query) {
        // Cards and rows map the same mobs list one widget per mob, so switching layout never
        // changes membership or order.
        return mobs(query).stream()
                .map(mob -> new BestiaryWidget(host, mob.id(), mob.data()))
                .toList();
    }

    @Override
    public List<BestiaryRowWidget<H>> rows(H host, String query) {
        return mobs(query).stream()
                .map(mob -> new BestiaryRowWidget<>(host, mob.id(), mob.data()))
                .toList();
    }
}
