/*
 * Builds and checks the NBT envelope {schema, domain, state} around a small piece of saved state.
 * wrap writes the envelope. read runs in a fixed order: it first caps the tree's size and depth
 * through validateBudget and count, then requires exactly the three envelope keys, schema 1 and
 * the expected domain, and finally matches the state's keys and top-level tag types against a
 * shape tag. The public field helpers let callers check single values, and each helper signals
 * failure only by throwing IllegalArgumentException.
 */
package com.dalbenia.edenpower.impl.persistence;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The envelope of a small domain state: {schema:1, domain, state}. Every check throws
 * IllegalArgumentException.
 */
public final class SmallStateFormat {
    private static final int SCHEMA = 1;
    /**
     * The root is depth 0, so a tag nested 33 levels below the envelope makes count throw.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Every tag counts, compounds and lists included: an envelope whose state holds two ints is 1
     * + 3 keys + 2 = 6 nodes.
     */
    private static final int MAX_NODES = 65_536;

    private SmallStateFormat() {
    }

    /**
     * Mirror of read: schema is always written as 1, and the state goes under its key as given.
     */
    public static CompoundTag wrap(String domain, CompoundTag state) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", SCHEMA);
        tag.putString("domain", domain);
        tag.put("state", state);
        return tag;
    }

    /**
     * The shape is the encoding of a fresh state: the stored state must hold exactly its keys,
     * each with the same tag type. Returns the stored state itself.
     */
    public static CompoundTag read(String domain, CompoundTag envelope, CompoundTag shape) {
        // The budget runs first, so an oversized or deeply nested tag is refused before any key
        // set is built or compared.
        validateBudget(envelope);
        exactKeys(envelope, Set.of("schema", "domain", "state"));
        if (!envelope.contains("schema", Tag.TAG_INT) || envelope.getInt("schema") != SCHEMA)
            throw new IllegalArgumentException("不支持的状态格式版本：" + domain);
        if (!envelope.contains("domain", Tag.TAG_STRING) || !domain.equals(envelope.getString("domain")))
            throw new IllegalArgumentException("状态领域不匹配：" + domain);
        if (!envelope.contains("state", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("状态主体缺失：" + domain);
        CompoundTag state = envelope.getCompound("state");
        // Set equality ignores order, so a missing key or any extra key fails; for example, shape
        // {a, b} against stored {a, b, c} throws.
        exactKeys(state, shape.getAllKeys());
        for (String key : shape.getAllKeys()) {
            // Only top-level tag types are compared, so values and nested contents are left to the
            // field helpers.
            if (state.getTagType(key) != shape.getTagType(key))
                throw new IllegalArgumentException("状态字段类型错误：" + domain + "." + key);
        }
        return state;
    }

    public static void exactKeys(CompoundTag tag, Set<String> keys) {
        if (!tag.getAllKeys().equals(keys))
            throw new IllegalArgumentException("字段集合不符：" + tag.getAllKeys() + " ≠ " + keys);
    }

    public static void booleanField(CompoundTag tag, String key) {
        // The field must be a byte tag holding exactly 0 or 1, and any other byte value fails.
        if (!tag.contains(key, Tag.TAG_BYTE) || (tag.getByte(key) != 0 && tag.getByte(key) != 1))
            throw new IllegalArgumentException("布尔字段非法：" + key);
    }

    public static void stringList(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_LIST))
            throw new IllegalArgumentException("字符串列表缺失：" + key);
        // The cast holds because contains has already confirmed a list tag.
        ListTag list = (ListTag) tag.get(key);
        // An empty list carries no element type.
        if (!list.isEmpty() && list.getElementType() != Tag.TAG_STRING)
            throw new IllegalArgumentException("字符串列表元素类型错误：" + key);
    }

    /** Any numeric tag (type 99 matches them all); NaN and infinities fail too. */
    public static void nonnegative(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_ANY_NUMERIC))
            throw new IllegalArgumentException("数值字段缺失：" + key);
        // getDouble widens whichever numeric type is stored, so an int 5 and a long 5 both read as
        // 5.0.
        double value = tag.getDouble(key);
        if (!Double.isFinite(value) || value < 0.0D)
            throw new IllegalArgumentException("数值字段不得为负或非有限：" + key);
    }

    /** Caps nesting depth and the number of tags, before any field is walked. */
    public static void validateBudget(CompoundTag tag) {
        if (count(tag, 0) > MAX_NODES) throw new IllegalArgumentException("状态超出节点预算");
    }

    private static int count(Tag tag, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("状态嵌套过深");
        int nodes = 1;
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                nodes += count(compound.get(key), depth + 1);
                // Walking stops once the budget is exceeded, so the total is then only a lower
                // bound, which is enough for the comparison in validateBudget.
                if (nodes > MAX_NODES) return nodes;
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                nodes += count(element, depth + 1);
                if (nodes > MAX_NODES) return nodes;
            }
        }
        return nodes;
    }
}
