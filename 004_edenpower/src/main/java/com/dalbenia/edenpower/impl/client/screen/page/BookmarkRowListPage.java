/*
 * Row view of bookmarks that takes its rows, in reading order, from a shared BookmarkContents.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.impl.client.models.RowCardWidget;
import com.dalbenia.edenpower.impl.client.tools.BookmarkContents;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;

import java.util.Objects;

public class BookmarkRowListPage<H extends CollectionPageHost>
        extends AbstractRowListPage<H, RowCardWidget<H>> {
    private final BookmarkContents<H> contents;

    public BookmarkRowListPage(BookmarkContents<H> contents) {
        this.contents = Objects.requireNonNull(contents);
    }

    @Override
    protected void buildRows(H host) {
        // Row order is whatever BookmarkContents returns for the host.
        setRowsByReadingOrder(contents.rows(host));
    }
}
