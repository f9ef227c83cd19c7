/*
 * Lists the identities that match the host's search query as rows, in the order the search returns
 * them.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.identity.client.IdentityHost;
import com.dalbenia.edenpower.impl.client.screen.IdentityRowWidget;
import com.dalbenia.edenpower.impl.client.tools.IdentitySearch;
import com.dalbenia.edenpower.impl.identity.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份 Tab 的列表页：按搜索结果竖排身份行。
 */
public class IdentityRowListPage<H extends IdentityHost> extends AbstractRowListPage<H, IdentityRowWidget<H>> {
    @Override
    protected void buildRows(H host) {
        List<Identity> professions = IdentitySearch.matchingProfessions(host.searchQuery());
        List<IdentityRowWidget<H>> rows = new ArrayList<>();
        for (int index = 0; index < professions.size(); index++) {
            // Each row gets its 1-based position in the matched list, so the first match is 1.
            rows.add(new IdentityRowWidget<>(host, professions.get(index), index + 1));
        }
        setRowsByReadingOrder(rows);
    }
}
