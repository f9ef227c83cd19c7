/*
 * Validates a JSON object of skill categories into an unmodifiable, insertion-ordered map keyed by
 * each entry's name. It stops at the first bad entry, so no partial map is ever returned. It also
 * exposes the categories currently held by the skill catalog.
 */
package com.dalbenia.edenpower.impl.server.categories;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.definition.Category;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** 技能分类载荷解析器。 */
public final class CategoryLoader {

    private CategoryLoader() {}

    /**
     * Each entry must be an object with exactly the fields displayName, icon and order. Both texts
     * must be JSON strings, and the icon must parse as a resource location. The entry key is
     * passed as the category's last constructor argument.
     */
    public static Map<String, Category> parse(JsonObject object) {
        if (object == null || object.size() > 256) {
            throw new IllegalArgumentException("分类候选为空或超预算");
        }
        LinkedHashMap<String, Category> candidate = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key.isBlank() || key.length() > 128 || !entry.getValue().isJsonObject()) {
                throw new IllegalArgumentException("分类项非法：" + key);
            }
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!row.keySet().equals(Set.of("displayName", "icon", "order"))) {
                throw new IllegalArgumentException("分类字段非法：" + key);
            }
            if (!row.get("displayName").isJsonPrimitive()
                    || !row.getAsJsonPrimitive("displayName").isString()
                    || !row.get("icon").isJsonPrimitive()
                    || !row.getAsJsonPrimitive("icon").isString()) {
                throw new IllegalArgumentException("分类文本类型非法：" + key);
            }
            String name = row.get("displayName").getAsString();
            String icon = row.get("icon").getAsString();
            if (name.length() > 256 || ResourceLocation.tryParse(icon) == null) {
                throw new IllegalArgumentException("分类名称或图标非法：" + key);
            }
            // Order may arrive as a number or a numeric string. For example, 3.0 becomes 3, while
            // 2.5 or a value outside int range throws ArithmeticException rather than
            // IllegalArgumentException.
            int order = row.get("order").getAsBigDecimal().intValueExact();
            candidate.put(key, new Category(name, icon, order, key));
        }
        return Collections.unmodifiableMap(candidate);
    }

    public static Map<String, Category> getCategories() {
        return SkillCatalog.get().categories();
    }

}
