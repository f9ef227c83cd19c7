/*
 * Builds the list of spell definitions shown for a search query, limited to the selected category
 * and ordered by translated display name.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.client.tools.NameOrder;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.spell.SpellDefinitions;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class SpellLists {
    private SpellLists() {
    }

    public static List<SkillView> visible(String query) {
        SpellPageViews.Views views = SpellPageViews.views();
        // Ids without a definition are dropped before filtering; sorting uses the translated
        // display name with the id as the second key, and Stream.toList returns an unmodifiable
        // list.
        return SpellDefinitions.ids().stream().map(views::definition).filter(Objects::nonNull)
                .filter(skill -> SpellCategories.matches(SpellCategories.selected(), skill.getID()))
                .filter(skill -> views.matches(skill, query))
                .sorted(NameOrder.comparing(skill -> Component.translatable(skill.getDisplayName()).getString(), SkillView::getID))
                .toList();
    }
}
