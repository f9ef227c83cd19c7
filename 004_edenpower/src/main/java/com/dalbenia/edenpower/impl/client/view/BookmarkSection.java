/*
 * Provides one bookmark category's cards and expanded rows that match a search query, for a
 * collection page host.
 */
package com.dalbenia.edenpower.impl.client.view;

import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.models.RowCardWidget;

import java.util.List;

/**
 * 书签栏分类：按搜索词提供卡片与展开行。
 */
public interface BookmarkSection<H extends CollectionPageHost> {

    List<? extends CardWidget> cards(H host, String query);

    List<? extends RowCardWidget<H>> rows(H host, String query);
}
