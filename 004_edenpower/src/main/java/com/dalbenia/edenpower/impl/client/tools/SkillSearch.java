/*
 * Matches skills by their translated name and description, caching the lowercased texts and the
 * display name per skill id. The whole cache is dropped when either the SkillTextEnvironment
 * revision or the skill table version changes. An entry is also rebuilt when a different SkillView
 * object appears under the same id.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.progression.client.SkillDetailState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class SkillSearch {

    /**
     * name and description are lowercased for matching; display keeps the translated name's
     * original case.
     */
    private record Text(SkillView definition, String name, String description, String display) {
    }

    private static final Map<String, Text> cache = new HashMap<>();
    /**
     * These hold the revision and the table version the cache was filled under; clear() resets
     * them to these start values.
     */
    private static long environment = Long.MIN_VALUE;
    private static int definitions = -1;

    private SkillSearch() {
    }

    public static boolean matchesSkillSearch(SkillView skill, String rawQuery) {
        var query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        var text = text(skill);
        return PinyinSearchCompat.matches(text.name(), query) || PinyinSearchCompat.matches(text.description(), query);
    }

    public static String cachedDisplayName(SkillView skill) {
        return text(skill).display();
    }

    private static Text text(SkillView skill) {
        long revision = SkillTextEnvironment.revision();
        int version = SkillDetailState.source().getSkillTableVersion();
        if (environment != revision || definitions != version) {
            cache.clear();
            environment = revision;
            definitions = version;
        }
        var cached = cache.get(skill.getID());
        // The definition is compared by reference, so a replaced SkillView with the same id is
        // translated again.
        if (cached != null && cached.definition() == skill) return cached;
        var name = Component.translatable(skill.getDisplayName()).getString();
        // The description goes through StringTools.resolveMarkKey and then resolveBeltKey before
        // lowercasing, and the query is matched against that result.
        var fresh = new Text(skill, name.toLowerCase(Locale.ROOT), StringTools.resolveBeltKey(StringTools.resolveMarkKey(Component.translatable(skill.getDescription()).getString())).toLowerCase(Locale.ROOT), name);
        cache.put(skill.getID(), fresh);
        return fresh;
    }

    public static void clear() {
        cache.clear();
        environment = Long.MIN_VALUE;
        definitions = -1;
    }
}
