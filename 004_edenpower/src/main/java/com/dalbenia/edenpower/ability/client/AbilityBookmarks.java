/*
 * Turns one search query into either card widgets or row widgets, both built from the filtered,
 * sorted list that AbilityLists.searchSkills returns. The host argument is not read, and each call
 * reruns the whole search.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.client.screen.SkillRowWidget;
import com.dalbenia.edenpower.impl.client.screen.SkillWidget;
import com.dalbenia.edenpower.impl.client.view.BookmarkSection;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;

import java.util.List;

/** 同一搜索结果集的卡片与行两种视角。 */
public final class AbilityBookmarks<H extends CollectionPageHost> implements BookmarkSection<H> {
    @Override public List<SkillWidget> cards(H host, String query) {
        return AbilityLists.searchSkills(query).stream().map(SkillWidget::new).toList();
    }

    @Override public List<SkillRowWidget<H>> rows(H host, String query) {
        return AbilityLists.searchSkills(query).stream().map(skill -> new SkillRowWidget<H>(skill)).toList();
    }
}
