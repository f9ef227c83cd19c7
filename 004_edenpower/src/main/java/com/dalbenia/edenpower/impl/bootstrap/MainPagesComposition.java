/*
 * Builds the main GUI's page deck from contributions, in order: ability, then identity, then codex
 * and pet feature pages, then each tab from TabRegistry. Each contribution pairs an id with a
 * page, a list page and an optional record page. Only identity supplies a record page among the
 * ones built here.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.screen.page.IdentityPage;
import com.dalbenia.edenpower.impl.client.screen.page.IdentityRecordPage;
import com.dalbenia.edenpower.impl.client.screen.page.IdentityRowListPage;
import com.dalbenia.edenpower.impl.client.screen.page.SkillListPage;
import com.dalbenia.edenpower.impl.client.screen.page.SkillRowListPage;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;
import com.dalbenia.edenpower.impl.client.view.PageDeck;
import com.dalbenia.edenpower.impl.client.view.TabRegistration;

import java.util.ArrayList;
import java.util.List;

/** Builds the main-GUI page deck from first-party, feature and registered tab contributions. */
public final class MainPagesComposition {
    private MainPagesComposition() {}

    public static PageDeck<MainGUI> create() {
        // A mutable list is needed because the feature loaders and the registry loop append to it.
        ArrayList<PageDeck.Contribution<MainGUI>> contributions = new ArrayList<>(List.of(
                new PageDeck.Contribution<>("ability",
                        new SkillListPage<>(),
                        new SkillRowListPage<>(),
                        null),
                new PageDeck.Contribution<>("identity",
                        new IdentityPage<>(),
                        new IdentityRowListPage<>(),
                        new IdentityRecordPage<>())));
        // Feature loaders append after the built-in pages, so their tabs follow ability and
        // identity.
        CodexClientFeatureLoader.contributePages(contributions);
        PetClientFeatureLoader.contributePages(contributions);
        // Registered tabs come last, each with freshly created pages and no record page.
        for (TabRegistration<MainGUI> tab : TabRegistry.all()) {
            contributions.add(new PageDeck.Contribution<>(
                    tab.id(), tab.createPage(), tab.createListPage(), null));
        }
        return new PageDeck<>(contributions);
    }
}
