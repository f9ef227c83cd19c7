/*
 * Bookmark section that shows the player's favorite identities, filtered by the search query and
 * ordered for display. cards and rows both rebuild that list through identities(query) on every
 * call and wrap each entry in a new widget bound to the host.
 */
package com.dalbenia.edenpower.identity.client;

import com.dalbenia.edenpower.impl.client.screen.IdentityRowWidget;
import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;
import com.dalbenia.edenpower.impl.client.tools.IdentityCardOrder;
import com.dalbenia.edenpower.impl.client.tools.IdentityFavoriteTools;
import com.dalbenia.edenpower.impl.client.tools.IdentitySearch;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;

import java.util.ArrayList;
import java.util.List;

public final class IdentityBookmarks<H extends IdentityHost & CollectionPageHost>
        implements BookmarkSection<H> {

    /**
     * Favorite ids missing from the registry are skipped silently. The result comes back in
     * IdentityCardOrder's display order, not in the order the favorites were stored.
     */
    public static List<Identity> identities(String query) {
        List<Identity> result = new ArrayList<>();
        for (String id : IdentityFavoriteTools.favoriteProfessions()) {
            Identity identity = IdentityRegistry.getById(id);
            if (identity != null && IdentitySearch.matchesProfession(identity, query)) {
                result.add(identity);
            }
        }
        return IdentityCardOrder.orderForDisplay(result);
    }

    @Override
    public List<IdentityWidget> cards(H host, String query) {
        // Builds fresh widgets on every call; Stream.toList returns an unmodifiable list.
        return identities(query).stream()
                .map(profession -> new IdentityWidget(host, profession, 1))
                .toList();
    }

    @Override
    public List<IdentityRowWidget<H>> rows(H host, String query) {
        // Same filtering and order as cards, wrapped as row widgets instead.
        return identities(query).stream()
                .map(profession -> new IdentityRowWidget<>(host, profession, 1))
                .toList();
    }
}
