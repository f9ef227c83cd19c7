/*
 * Builds the bestiary as row widgets, one per mob, using the same search and category filtering as
 * the card page. Mobs matching the query but not the selected category are skipped, and the
 * remaining rows keep the search result order.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.client.CodexCategories;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.screen.BestiaryRowWidget;
import com.dalbenia.edenpower.impl.client.tools.MainTabSearchTools;
import com.dalbenia.edenpower.impl.client.view.DomainPageHost;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class BestiaryRowListPage<H extends DomainPageHost>
        extends AbstractRowListPage<H, BestiaryRowWidget<H>> {

    @Override
    public List<ContentCategory> contentCategories(H host) {
        return CodexCategories.options();
    }

    @Override
    public String selectedContentCategory() {
        return CodexCategories.selected();
    }

    @Override
    public void selectContentCategory(String id) {
        CodexCategories.select(id);
    }

    @Override
    protected void buildRows(H host) {
        // Search results come first; category filtering below may drop some of them.
        List<ResourceLocation> mobIds = MainTabSearchTools.matchingBestiaryMobs(host.searchQuery());
        List<BestiaryRowWidget<H>> readingOrder = new ArrayList<>();
        for (ResourceLocation id : mobIds) {
            CodexEntry data = ClientCodexCache.getFor(id);
            // The cache entry may be missing; CodexCategories.matches receives it as-is alongside
            // the id.
            if (!CodexCategories.matches(id, data)) continue;
            readingOrder.add(new BestiaryRowWidget<>(host, id, data));
        }
        setRowsByReadingOrder(readingOrder);
    }
}
