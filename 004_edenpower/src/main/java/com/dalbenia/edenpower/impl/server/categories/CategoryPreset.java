/*
 * Hands out a fresh, empty, mutable category map on each call, so callers can fill it without
 * affecting one another.
 */
package com.dalbenia.edenpower.impl.server.categories;

import com.dalbenia.edenpower.impl.definition.Category;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CategoryPreset {

    @NotNull
    public static Map<String, Category> getCategoryPreset() {
        return new HashMap<>();
    }

}
