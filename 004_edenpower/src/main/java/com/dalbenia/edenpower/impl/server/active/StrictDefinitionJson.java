/*
 * Parses skill-definition text into a Gson tree under fixed size limits, then checks that tree
 * against the skill schema. parse drives the recursive read, which threads one shared node budget
 * through every level of nesting. validateSkill runs on an already parsed object and uses the
 * integer, values and text helpers for repeated shape checks. Every rejection surfaces as a
 * runtime exception, so callers should treat any throw as an invalid definition.
 */
package com.dalbenia.edenpower.impl.server.active;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.definition.DefinitionWire;
import com.dalbenia.edenpower.impl.definition.Modifier;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * 受限 JSON 解析与技能定义校验：拒绝重复键，并限制嵌套深度、节点总数以及文本和数值长度。
 */
public final class StrictDefinitionJson {
    /**
     * Only static methods exist here, so instances are never created.
     */
    private StrictDefinitionJson() {
    }

    public static JsonObject parse(String text) {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // The one-element array lets every recursive read call decrement the same counter,
            // capping the whole document at 200,000 nodes rather than per branch.
            reader.setLenient(false); int[] budget = {200_000};
            JsonElement element = read(reader, 0, budget);
            // Any content after the first value is rejected, either by this END_DOCUMENT check or
            // by a reader error that the catch below rewraps as IllegalArgumentException.
            if (!element.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("定义根对象或尾部非法");
            return element.getAsJsonObject();
        } catch (IOException exception) { throw new IllegalArgumentException("定义 JSON 不完整", exception); }
    }

    /**
     * depth counts container nesting from 0 at the root, so depth 24 is the deepest value
     * accepted.
     */
    private static JsonElement read(JsonReader reader, int depth, int[] budget) throws IOException {
        // The budget is decremented before it is tested, so the 200,000th node leaves it at 0 and
        // passes, while the 200,001st drives it to -1 and fails.
        if (depth > 24 || --budget[0] < 0) throw new IllegalArgumentException("定义结构预算超限");
        return switch (reader.peek()) {
            // The has check must run before add, because JsonObject.add on an existing key would
            // silently replace the earlier value.
            case BEGIN_OBJECT -> { reader.beginObject(); JsonObject object = new JsonObject(); while (reader.hasNext()) { String key = reader.nextName(); if (key.length() > 256 || object.has(key)) throw new IllegalArgumentException("重复或过长定义字段：" + key); object.add(key, read(reader, depth + 1, budget)); } reader.endObject(); yield object; }
            // The size is checked before each element is read, so a 4097th element fails without
            // being parsed.
            case BEGIN_ARRAY -> { reader.beginArray(); JsonArray array = new JsonArray(); while (reader.hasNext()) { if (array.size() >= 4096) throw new IllegalArgumentException("定义列表预算超限"); array.add(read(reader, depth + 1, budget)); } reader.endArray(); yield array; }
            case STRING -> { String value = reader.nextString(); if (value.length() > 4096) throw new IllegalArgumentException("定义文本超预算"); yield new JsonPrimitive(value); }
            // The raw literal is bounded before BigDecimal parses it; a short literal such as
            // 1e400 still passes the length check but has an infinite double value and is
            // rejected.
            case NUMBER -> { String value = reader.nextString(); if (value.length() > 64) throw new IllegalArgumentException("定义数值超预算"); BigDecimal decimal = new BigDecimal(value); if (!Double.isFinite(decimal.doubleValue())) throw new IllegalArgumentException("定义数值非有限"); yield new JsonPrimitive(decimal); }
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> { reader.nextNull(); yield JsonNull.INSTANCE; }
            default -> throw new IllegalArgumentException("定义 JSON token 非法");
        };
    }

    /**
     * The required-key check must come first, because the later get calls on required fields
     * assume those keys exist.
     */
    public static void validateSkill(JsonObject object) {
        Set<String> required = Set.of("active", "id", "maximumLevel", "prices", "type", "icon", "displayName", "description");
        Set<String> allowed = Set.of("active", "id", "maximumLevel", "prices", "type", "category", "icon", "displayName", "description", "modifiers", "customValues", "config");
        // The first test demands all eight required keys; the second allows only category,
        // modifiers, customValues and config as extras.
        if (!object.keySet().containsAll(required) || !allowed.containsAll(object.keySet())) throw new IllegalArgumentException("技能字段缺失或未知");
        if (!object.get("active").isJsonPrimitive() || !object.getAsJsonPrimitive("active").isBoolean()) throw new IllegalArgumentException("active 必须为布尔");
        for (String key : List.of("id", "type", "icon", "displayName", "description")) if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isString()) throw new IllegalArgumentException("技能文本类型非法：" + key);
        // valueOf matches the enum constant name exactly and throws IllegalArgumentException for
        // unknown text.
        Enums.SkillType.valueOf(object.get("type").getAsString());
        if (object.has("category") && (!object.get("category").isJsonPrimitive() || !object.getAsJsonPrimitive("category").isString())) throw new IllegalArgumentException("分类文本非法");
        DefinitionWire.id(object.get("id").getAsString()); DefinitionWire.text(object.get("icon").getAsString(), 256); DefinitionWire.text(object.get("displayName").getAsString(), 256); DefinitionWire.text(object.get("description").getAsString(), 4096); if (object.has("category")) DefinitionWire.text(object.get("category").getAsString(), 128);
        // tryParse returns null rather than throwing, so the null check is what rejects a
        // malformed icon location.
        if (ResourceLocation.tryParse(object.get("icon").getAsString()) == null) throw new IllegalArgumentException("技能图标非法");
        // maximumLevel fixes the minimum table length: with maximum 5 the prices array needs 5 to
        // 99 entries. Each price goes through integer, so 2.0 is accepted as 2, while 2.5 throws
        // ArithmeticException.
        int maximum = integer(object.get("maximumLevel")); if (maximum < 1 || maximum > 99) throw new IllegalArgumentException("技能等级超出范围"); if (!object.get("prices").isJsonArray() || object.getAsJsonArray("prices").size() < maximum || object.getAsJsonArray("prices").size() > 99) throw new IllegalArgumentException("价格表长度非法"); for (JsonElement element : object.getAsJsonArray("prices")) if (integer(element) < 0) throw new IllegalArgumentException("价格不能为负");
        // A present but null modifiers value is skipped. Otherwise each entry must have exactly
        // the four listed keys, and its values table is sized against maximum.
        if (object.has("modifiers") && !object.get("modifiers").isJsonNull()) { if (!object.get("modifiers").isJsonArray() || object.getAsJsonArray("modifiers").size() > 64) throw new IllegalArgumentException("属性表非法"); for (JsonElement element : object.getAsJsonArray("modifiers")) { JsonObject modifier = element.getAsJsonObject(); if (!modifier.keySet().equals(Set.of("attribute", "operation", "values", "unit"))) throw new IllegalArgumentException("属性字段非法"); if (!modifier.get("attribute").isJsonPrimitive() || !modifier.getAsJsonPrimitive("attribute").isString() || ResourceLocation.tryParse(modifier.get("attribute").getAsString()) == null) throw new IllegalArgumentException("属性标识非法"); if (!modifier.get("operation").isJsonPrimitive() || !modifier.getAsJsonPrimitive("operation").isString()) throw new IllegalArgumentException("属性运算非法"); DefinitionWire.id(modifier.get("attribute").getAsString()); Modifier.Operation.valueOf(modifier.get("operation").getAsString()); values(modifier, maximum); } }
        // At most 128 named tables are allowed. Each name goes through DefinitionWire.id, and each
        // table must hold exactly values and unit.
        if (object.has("customValues") && !object.get("customValues").isJsonNull()) { JsonObject table = object.getAsJsonObject("customValues"); if (table.size() > 128) throw new IllegalArgumentException("法术数值项超预算"); for (Map.Entry<String, JsonElement> entry : table.entrySet()) { DefinitionWire.id(entry.getKey()); JsonObject value = entry.getValue().getAsJsonObject(); if (!value.keySet().equals(Set.of("values", "unit"))) throw new IllegalArgumentException("数值表字段非法"); values(value, maximum); } }
        // Config keys may only be drawn from the six listed ones, and any of them may be null.
        // Duplicate references are detected on what DefinitionWire.id returns, not on the raw
        // strings.
        if (object.has("config") && !object.get("config").isJsonNull()) { JsonObject config = object.getAsJsonObject("config"); if (!Set.of("levelRequirement", "incompatibleSkills", "skillPrerequisites", "refundable", "purchasable", "visible").containsAll(config.keySet())) throw new IllegalArgumentException("技能规则字段非法"); if (config.has("levelRequirement") && !config.get("levelRequirement").isJsonNull() && integer(config.get("levelRequirement")) < 0) throw new IllegalArgumentException("等级要求不能为负"); for (String key : List.of("refundable", "purchasable", "visible")) if (config.has(key) && !config.get(key).isJsonNull() && (!config.get(key).isJsonPrimitive() || !config.getAsJsonPrimitive(key).isBoolean())) throw new IllegalArgumentException("规则开关必须为布尔：" + key); for (String key : List.of("incompatibleSkills", "skillPrerequisites")) if (config.has(key) && !config.get(key).isJsonNull()) { if (!config.get(key).isJsonArray() || config.getAsJsonArray(key).size() > 4096) throw new IllegalArgumentException("技能引用集合非法"); HashSet<String> seen = new HashSet<>(); for (JsonElement element : config.getAsJsonArray(key)) { if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("技能引用必须为文本"); if (!seen.add(DefinitionWire.id(element.getAsString()))) throw new IllegalArgumentException("技能引用重复"); } } }
    }

    /**
     * intValueExact rejects fractional values and values outside the int range, throwing
     * ArithmeticException instead of IllegalArgumentException.
     */
    private static int integer(JsonElement element) { if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("需要整数"); return element.getAsBigDecimal().intValueExact(); }
    /**
     * Finiteness is tested as float, so 1e39, which parse accepted as a finite double, overflows
     * to infinity here and is rejected.
     */
    private static void values(JsonObject value, int maximum) { if (!value.get("values").isJsonArray() || value.getAsJsonArray("values").size() < maximum || value.getAsJsonArray("values").size() > 99) throw new IllegalArgumentException("数值表长度非法"); for (JsonElement numeric : value.getAsJsonArray("values")) { if (!numeric.isJsonPrimitive() || !numeric.getAsJsonPrimitive().isNumber() || !Float.isFinite(numeric.getAsFloat())) throw new IllegalArgumentException("数值必须有限"); } text(value, "unit", 256); }
    /**
     * Unlike the direct get calls in validateSkill, a missing key is handled here: it yields null
     * and fails the type check.
     */
    private static void text(JsonObject object, String key, int limit) { JsonElement element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("文本类型非法：" + key); DefinitionWire.text(element.getAsString(), limit); }
}
