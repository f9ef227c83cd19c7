/*
 * Contract an identity screen implements so its widgets can read the font, search query, scroll
 * view and area size, and can report favorite toggles, record openings and card clicks back to it.
 */
package com.dalbenia.edenpower.identity.client;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.view.RowPageHost;
import com.dalbenia.edenpower.impl.identity.Identity;

import net.minecraft.client.gui.Font;

public interface IdentityHost extends RowPageHost {

    Font font();

    String searchQuery();

    CustomScrollView scrollView();

    void refreshList();

    int identityAreaWidth();

    int identityAreaHeight();

    void onProfessionFavoriteToggled();

    void openProfessionRecord(Identity identity);

    void onProfessionCardClicked(Identity identity, int button);
}
