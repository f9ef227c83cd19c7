/*
 * Card view of bookmarks whose card building is entirely delegated to a shared BookmarkContents.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.impl.client.tools.BookmarkContents;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;

import java.util.Objects;

public class BookmarkPage<H extends CollectionPageHost> implements MainTabPage<H> {
    /**
     * Shared with no other state here; null is rejected at construction.
     */
    private final BookmarkContents<H> contents;

    public BookmarkPage(BookmarkContents<H> contents) {
        this.contents = Objects.requireNonNull(contents);
    }

    @Override public void buildCards(H host) { contents.buildCards(host); }
}
