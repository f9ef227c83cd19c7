/*
 * The domain page host adds the domain area size, a font, a scroll view and the search text to the
 * row layout. It also adds callbacks to refresh the list, open or close a domain detail, handle
 * favorite toggles and report a shown domain.
 */
package com.dalbenia.edenpower.impl.client.view;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;

public interface DomainPageHost extends RowPageHost {

    @Override
    int pageContentLeft();

    @Override
    int pageContentTop();

    int domainAreaWidth();

    int domainAreaHeight();

    Font font();

    CustomScrollView scrollView();

    String searchQuery();

    void refreshList();

    void openDomainDetail(ResourceLocation domain);

    void closeDomainDetail();

    void onDomainFavoriteToggled();

    void journeyDomainShown(ResourceLocation domainId);
}
