/*
 * Merges cards or rows from several bookmark sections into one list, each section filtered by the
 * host's current search query. The merged list is sorted by display name, then by card key.
 * buildCards lays the cards into new scroll-view rows on the host, while rows returns the merged
 * row widgets for the caller to place.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.models.RowCardWidget;
import com.dalbenia.edenpower.impl.client.models.SkillEntry;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;

import java.util.ArrayList;
import java.util.List;

public final class BookmarkContents<H extends CollectionPageHost> {
    private final List<BookmarkSection<H>> sections;

    public BookmarkContents(List<BookmarkSection<H>> sections) {
        // The immutable copy keeps later changes to the passed list from altering which sections
        // are read.
        this.sections = List.copyOf(sections);
    }

    public void buildCards(H host) {
        List<CardWidget> cards = new ArrayList<>();
        for (BookmarkSection<H> section : this.sections) {
            cards.addAll(section.cards(host, host.searchQuery()));
        }
        cards.sort(NameOrder.comparing(CardWidget::sortName, CardWidget::cardKey));
        SkillEntry row = null;
        // Four cards per row
        for (int i = 0; i < cards.size(); i++) {
            // A new row starts at indices 0, 4, 8 and so on, so 9 cards give rows of 4, 4 and 1.
            // Because i starts at 0, row is set before the first addWidget.
            if (i % 4 == 0) {
                row = new SkillEntry();
                host.scrollView().AddEntry(row);
            }
            row.addWidget(cards.get(i));
        }
    }

    public List<RowCardWidget<H>> rows(H host) {
        List<RowCardWidget<H>> result = new ArrayList<>();
        for (BookmarkSection<H> section : this.sections) {
            result.addAll(section.rows(host, host.searchQuery()));
        }
        result.sort(NameOrder.comparing(CardWidget::sortName, CardWidget::cardKey));
        return result;
    }
}
