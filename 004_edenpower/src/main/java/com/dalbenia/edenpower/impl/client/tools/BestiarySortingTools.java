/*
 * Orders mob ids for display by their localized names and memoizes the last result while the
 * language instance and the input list stay equal. requestSort drops the memo by forgetting the
 * language.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

public final class BestiarySortingTools {
    private static Language language;
    private static List<ResourceLocation> cachedInput = List.of();
    private static List<ResourceLocation> cachedResult = List.of();

    private BestiarySortingTools() {
    }

    public static void requestSort() {
        language = null;
    }

    public static List<ResourceLocation> orderForDisplay(List<ResourceLocation> available) {
        Language current = Language.getInstance();
        // Reuse the last ordering while the language and input are unchanged
        if (language == current && cachedInput.equals(available)) {
            return cachedResult;
        }
        Map<ResourceLocation, String> names = new HashMap<>();
        for (ResourceLocation id : available) {
            names.put(id, MobDisplayNames.of(id));
        }
        // distinct removes repeated ids, and ties on display name fall back to the id string, so
        // two mobs both shown as "Zombie" are ordered by namespace:path.
        cachedResult = available.stream()
                .distinct()
                .sorted(NameOrder.comparing(names::get, ResourceLocation::toString))
                .toList();
        // Copying the input means a caller that mutates its list afterward cannot change the cache
        // key.
        cachedInput = List.copyOf(available);
        language = current;
        return cachedResult;
    }
}
