/*
 * Shows the skills that match the search query as one row per skill. The category selection is
 * read from and written to AbilityCategories, the same store the card page uses, so switching
 * views keeps the chosen category.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.ability.client.AbilityCategories;
import com.dalbenia.edenpower.ability.client.AbilityLists;
import com.dalbenia.edenpower.impl.client.screen.SkillRowWidget;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.ArrayList;
import java.util.List;

public class SkillRowListPage<H extends CollectionPageHost> extends AbstractRowListPage<H, SkillRowWidget<H>> {
    @Override
    protected void buildRows(H host) {
        List<SkillRowWidget<H>> rows = new ArrayList<>();
        for (Skill skill : AbilityLists.searchSkills(host.searchQuery())) {
            rows.add(new SkillRowWidget<>(skill));
        }
        setRowsByReadingOrder(rows);
    }

    @Override
    protected void storeRowOrder(List<String> orderedKeys) {}

    @Override
    public List<ContentCategory> contentCategories(H host) {
        return AbilityCategories.options();
    }

    @Override
    public String selectedContentCategory() {
        return AbilityCategories.selected();
    }

    @Override
    public void selectContentCategory(String id) {
        // Writes to the shared store, so the card page sees the same selection.
        AbilityCategories.select(id);
    }
}
