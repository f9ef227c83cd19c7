/*
 * Wire encoders and decoders for the checked parts of a skill definition: categories, per-level
 * value tables, attribute modifiers and rule configuration. Each writer checks its values before
 * it writes them, and each reader checks what it reads. The byte layout of every writer must stay
 * in step with its matching reader. SkillCodecs calls the modifier, value and config pairs in a
 * fixed order for each skill. categories() checks a whole category map without touching a buffer.
 */
package com.dalbenia.edenpower.impl.definition;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** 技能各带校验的跨线组件的线缆编解码器。 */
public final class DefinitionCodecs {
    private DefinitionCodecs() {}

    /**
     * Fields go on the wire in the order display name, icon, order, id. Decoding ends in
     * Category::new, so the record's own checks also run on received data. The 256 and MAX_ID
     * string bounds match those checks.
     */
    public static final StreamCodec<ByteBuf, Category> CATEGORY = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), Category::displayName,
            ByteBufCodecs.stringUtf8(256), Category::icon,
            ByteBufCodecs.INT, Category::order,
            ByteBufCodecs.stringUtf8(DefinitionWire.MAX_ID), Category::id,
            Category::new);

    /**
     * Checks a category map and returns an immutable copy. There may be at most 256 entries, and
     * no text may hold lone surrogates. Each key must be a legal id equal to its value's id, and
     * each icon must parse as a ResourceLocation. For example, the key "magic" with a value id of
     * "Magic" fails, because the two strings differ.
     */
    public static Map<String, Category> categories(Map<String, Category> values) {
        if (values.size() > 256) {
            throw new IllegalArgumentException("分类数量超预算");
        }
        values.forEach((id, value) -> {
            DefinitionWire.text(value.displayName(), 256);
            DefinitionWire.text(value.icon(), 256);
            if (!DefinitionWire.id(id).equals(value.id())
                    || ResourceLocation.tryParse(value.icon()) == null) {
                throw new IllegalArgumentException("分类标识或图标非法");
            }
        });
        return Map.copyOf(values);
    }

    /**
     * The switch has no default, so adding a constant to Modifier.Operation stops compilation
     * until it is mapped here.
     */
    public static AttributeModifier.Operation gameOperation(Modifier.Operation operation) {
        return switch (operation) {
            case ADD_VALUE -> AttributeModifier.Operation.ADD_VALUE;
            case ADD_MULTIPLIED_BASE -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case ADD_MULTIPLIED_TOTAL -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        };
    }

    /**
     * Each float is checked before it is written. When SkillCodecs calls this, it writes into the
     * scratch buffer of encodeBounded, so a throw partway through leaves no partial bytes in the
     * real output.
     */
    public static void writeValue(FriendlyByteBuf buffer, ValueSet value) {
        DefinitionWire.list(buffer, value.values(), DefinitionWire.MAX_TABLE, (b, v) -> {
            if (!Float.isFinite(v)) throw new IllegalArgumentException("定义数值非有限");
            b.writeFloat(v);
        });
        buffer.writeUtf(value.unit(), 256);
    }

    /**
     * Java evaluates arguments from left to right, so the float list is read before the unit
     * string, matching the write order.
     */
    public static ValueSet readValue(FriendlyByteBuf buffer) {
        return new ValueSet(
                DefinitionWire.list(buffer, DefinitionWire.MAX_TABLE, DefinitionWire::finite),
                buffer.readUtf(256));
    }

    public static void writeModifier(FriendlyByteBuf buffer, Modifier modifier) {
        buffer.writeUtf(DefinitionWire.id(modifier.attribute()), DefinitionWire.MAX_ID);
        // The game enum is written, so readModifier must turn it back by constant name. The two
        // Operation enums therefore need matching constant names.
        buffer.writeEnum(gameOperation(modifier.operation()));
        DefinitionWire.list(buffer, modifier.values(), DefinitionWire.MAX_TABLE, (b, v) -> {
            if (!Float.isFinite(v)) throw new IllegalArgumentException("属性数值非有限");
            b.writeFloat(v);
        });
        buffer.writeUtf(modifier.unit(), 256);
    }

    public static Modifier readModifier(FriendlyByteBuf buffer) {
        // The attribute id is checked before anything else about the modifier is read.
        String attribute = DefinitionWire.id(buffer.readUtf(DefinitionWire.MAX_ID));
        Modifier.Operation operation = Modifier.Operation.valueOf(
                buffer.readEnum(AttributeModifier.Operation.class).name());
        return new Modifier(attribute, operation,
                DefinitionWire.list(buffer, DefinitionWire.MAX_TABLE, DefinitionWire::finite),
                buffer.readUtf(256));
    }

    /**
     * The wire order is purchasable, refundable, visible, level requirement, incompatible ids,
     * then prerequisite ids.
     */
    public static void writeConfig(FriendlyByteBuf buffer, SkillConfiguration config) {
        buffer.writeBoolean(config.purchasable());
        buffer.writeBoolean(config.refundable());
        buffer.writeBoolean(config.visible());
        buffer.writeInt(config.levelRequirement());
        DefinitionWire.list(buffer, config.incompatibleSkills(), DefinitionWire.MAX_SKILLS,
                (b, id) -> b.writeUtf(DefinitionWire.id(id), DefinitionWire.MAX_ID));
        DefinitionWire.list(buffer, config.skillPrerequisites(), DefinitionWire.MAX_SKILLS,
                (b, id) -> b.writeUtf(DefinitionWire.id(id), DefinitionWire.MAX_ID));
    }

    /**
     * Fields are read into locals first because the SkillConfiguration constructor takes its
     * arguments in a different order from the wire.
     */
    public static SkillConfiguration readConfig(FriendlyByteBuf buffer) {
        boolean purchasable = buffer.readBoolean();
        boolean refundable = buffer.readBoolean();
        boolean visible = buffer.readBoolean();
        int level = buffer.readInt();
        if (level < 0) throw new IllegalArgumentException("等级要求不能为负");
        // DefinitionWire.ids rejects invalid ids and duplicates in each list.
        List<String> incompatible = DefinitionWire.ids(buffer, DefinitionWire.MAX_SKILLS);
        List<String> prerequisites = DefinitionWire.ids(buffer, DefinitionWire.MAX_SKILLS);
        return new SkillConfiguration(level, incompatible, prerequisites,
                refundable, purchasable, visible);
    }
}
