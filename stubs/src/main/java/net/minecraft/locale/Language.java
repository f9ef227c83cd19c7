// Stand-in for Minecraft's Language: only the members this project calls.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The active translation table; starts empty, so every key reads as itself until one is injected. */
public class Language {
    private static volatile Language instance = new Language(new HashMap<>());
    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public boolean has(String key) { return table.containsKey(key); }
}
