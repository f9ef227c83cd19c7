/*
 * Matches registered identities against a search query by their translated name and description,
 * then passes the matches to IdentityCardOrder for display order. The lowercased texts are cached
 * per identity id in a static map. That map is emptied whenever Language.getInstance() returns a
 * different object, so results follow a language switch without translating again on every
 * keystroke.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.server.identity.IdentityRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class IdentitySearch {

    /**
     * Keyed by identity id: slot 0 holds the lowercased translated name and slot 1 the lowercased
     * translated description.
     */
    private static final Map<String, String[]> text = new HashMap<>();
    private static Language language;

    private IdentitySearch() {
    }

    public static List<Identity> matchingProfessions(String rawQuery) {
        var candidates = new ArrayList<Identity>();
        for (var identity : IdentityRegistry.getAll()) if (matchesProfession(identity, rawQuery)) candidates.add(identity);
        return IdentityCardOrder.orderForDisplay(candidates);
    }

    public static boolean matchesProfession(Identity identity, String rawQuery) {
        var current = Language.getInstance();
        if (current != language) {
            language = current;
            text.clear();
        }
        // A null query becomes empty, and PinyinSearchCompat treats an empty query as matching, so
        // a blank search lists every identity.
        var query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        var words = text.computeIfAbsent(identity.getId(), ignored -> new String[]{
                Component.translatable(identity.getDisplayName()).getString().toLowerCase(Locale.ROOT),
                Component.translatable(identity.getDescription()).getString().toLowerCase(Locale.ROOT)
        });
        return PinyinSearchCompat.matches(words[0], query) || PinyinSearchCompat.matches(words[1], query);
    }
}
