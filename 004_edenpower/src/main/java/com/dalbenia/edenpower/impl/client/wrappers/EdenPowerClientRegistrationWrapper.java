/*
 * Converts tabs and sort types from the public client API into the client's internal forms and
 * hands them to the client registries. Sort comparators are wrapped so they can compare the
 * client's own skill views through SkillViewAdapter.
 */
package com.dalbenia.edenpower.impl.client.wrappers;

import com.dalbenia.edenpower.api.client.TabRegistration;
import com.dalbenia.edenpower.api.interfaces.IEdenPowerClientRegistration;
import com.dalbenia.edenpower.api.records.SortType;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.client.tools.TabRegistry;
import com.dalbenia.edenpower.impl.core.skill.SkillViewAdapter;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端注册包装类
 * 作用：将标签与排序类型的注册转交给对应的客户端注册表
 */
public class EdenPowerClientRegistrationWrapper implements IEdenPowerClientRegistration {
    @Override
    public void registerTab(@NotNull TabRegistration tab) {
        // listPage stays null when the API tab has none, so the built tab gets no list page;
        // otherwise both page callbacks call back into the API tab each time they run.
        TabRegistry.register(com.dalbenia.edenpower.impl.client.view.TabRegistration.<MainGUI>builder(
                tab.id(), tab.icon(), tab.titleKey(), tab::page)
                .listPage(tab.listPage() == null ? null : tab::listPage).order(tab.order()).build());
    }

    @Override
    public void registerSortingType(@NotNull SortType sortingType) {
        // The client sorts its own skill views; the comparator sees them as the API's ISkill.
        Comparator<com.dalbenia.edenpower.api.interfaces.ISkill> c = sortingType.comparator();
        // A null comparator passes through as null; otherwise each comparison wraps both views in
        // fresh adapters.
        SortingTools.registerSortingType(new com.dalbenia.edenpower.impl.client.tools.SortType(sortingType.name(),
                c == null ? null : (a, b) -> c.compare(new SkillViewAdapter(a), new SkillViewAdapter(b)),
                sortingType.u(), sortingType.v(), sortingType.uHover(), sortingType.vHover()));
    }
}
