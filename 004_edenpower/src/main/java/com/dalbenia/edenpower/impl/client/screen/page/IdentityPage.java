/*
 * Shows a fixed grid of twelve identity cards, four per row, filled in order with the professions
 * that match the host's search query. Each card gets its one-based slot number, and slots with no
 * matching profession receive a card with a null identity.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.impl.client.models.IdentityEntry;
import com.dalbenia.edenpower.impl.client.screen.IdentityWidget;
import com.dalbenia.edenpower.impl.client.tools.IdentitySearch;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.impl.identity.Identity;

import java.util.List;

public class IdentityPage<H extends IdentityHost> implements MainTabPage<H> {

    /**
     * Card count is fixed at this value, giving three rows of four.
     */
    private static final int IDENTITY_SLOTS = 12;
    private static final int CARDS_PER_ROW = 4;

    @Override
    public void buildCards(H host) {
        List<Identity> professions = IdentitySearch.matchingProfessions(host.searchQuery());
        IdentityEntry currentRow = null;
        int countInRow = 0;
        // Always fills every slot; slots beyond the matches get an empty card.
        for (int slot = 0; slot < IDENTITY_SLOTS; slot++) {
            if (currentRow == null || countInRow >= CARDS_PER_ROW) {
                currentRow = new IdentityEntry();
                host.scrollView().AddEntry(currentRow);
                countInRow = 0;
            }
            // With 5 matches, slots 0 to 4 show professions and slots 5 to 11 get null; matches
            // past the twelfth are never shown.
            Identity identity = slot < professions.size() ? professions.get(slot) : null;
            // Cards are numbered from 1, so slot 0 is shown as card 1.
            currentRow.addWidget(new IdentityWidget(host, identity, slot + 1));
            countInRow++;
        }
    }
}
