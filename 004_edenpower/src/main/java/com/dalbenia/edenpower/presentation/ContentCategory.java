/*
 * Pairs a category id with its translation key, which of() forms by appending the id to a fixed
 * prefix.
 */
package com.dalbenia.edenpower.presentation;

/** 中央内容层显示的分类身份。 */
public record ContentCategory(String id, String titleKey) {
    public static final String ALL = "all";
    public static final String FAVORITES = "favorites";

    public static ContentCategory of(String id) {
        return new ContentCategory(id, "gui.eden_power.category." + id);
    }
}
