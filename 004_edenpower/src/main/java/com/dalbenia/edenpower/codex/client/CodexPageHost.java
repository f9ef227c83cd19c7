/*
 * Lets codex screens call bestiary-named methods on a generic domain page host; every default
 * forwards one-to-one to the matching DomainPageHost method, so implementors need only provide the
 * domain methods.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.impl.client.view.DomainPageHost;

import net.minecraft.resources.ResourceLocation;

// 图鉴页宿主：把图鉴专用的回调映射到通用领域页宿主。
public interface CodexPageHost extends DomainPageHost {
    default int codexAreaWidth() {
        return domainAreaWidth();
    }

    default int codexAreaHeight() {
        return domainAreaHeight();
    }

    default void openBestiaryDetail(ResourceLocation mobId) {
        openDomainDetail(mobId);
    }

    default void closeBestiarySubPage() {
        closeDomainDetail();
    }

    default void onBestiaryFavoriteToggled() {
        onDomainFavoriteToggled();
    }

    // 图鉴页展示时通知宿主。
    default void journeyCodexShown(ResourceLocation mobId) {
        journeyDomainShown(mobId);
    }
}
