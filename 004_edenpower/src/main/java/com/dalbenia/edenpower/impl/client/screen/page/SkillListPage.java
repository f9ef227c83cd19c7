/*
 * Lays out the skills that match the search query as card rows in a scroll view. pollProjection
 * reports a change only when the skill table version moves, and buildCards then fills the view.
 * The category choice is kept in AbilityCategories, so it is shared with other pages that read it
 * there.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.ability.client.AbilityCategories;
import com.dalbenia.edenpower.ability.client.AbilityLists;
import com.dalbenia.edenpower.impl.client.models.SkillEntry;
import com.dalbenia.edenpower.impl.client.screen.SkillWidget;
import com.dalbenia.edenpower.impl.client.view.CollectionPageHost;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.presentation.ContentCategory;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.List;

// 技能卡片页：每行最多 4 张卡片，分类选择保存在 AbilityCategories
public class SkillListPage<H extends CollectionPageHost> implements MainTabPage<H> {
    /**
     * Starts at -1, so the first poll reports a change unless the table version is itself -1.
     */
    private int definitionVersion = -1;

    @Override
    public boolean pollProjection(H host, boolean active) {
        int version = SkillDetailState.source().getSkillTableVersion();
        if (definitionVersion == version) return false;
        definitionVersion = version;
        return true;
    }

    @Override
    public void buildCards(H host) {
        SkillEntry row = null;
        int col = 0;
        for (Skill skill : AbilityLists.searchSkills(host.searchQuery())) {
            // A new row starts for the first skill and after every fourth, so 9 skills give rows
            // of 4, 4 and 1. No empty row is added when nothing matches.
            if (row == null || col >= 4) {
                row = new SkillEntry();
                // The row is handed to the scroll view before its widgets are added, so it is
                // filled after it has joined the view.
                host.scrollView().AddEntry(row);
                col = 0;
            }
            row.addWidget(new SkillWidget(skill));
            col++;
        }
    }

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
        AbilityCategories.select(id);
    }
}
