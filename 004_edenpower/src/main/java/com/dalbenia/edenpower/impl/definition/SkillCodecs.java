/*
 * Stream codec for one whole skill definition. Writing first validates the skill, then encodes it
 * through encodeBounded under a 64 KiB budget, so a skill that is too large or fails leaves the
 * output untouched. Reading decodes the fields in the same order, checks ranges as it goes, builds
 * the Skill and runs the same validate on it. Field order in writeUnchecked and read must match
 * exactly.
 */
package com.dalbenia.edenpower.impl.definition;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** 带校验的技能定义 StreamCodec。 */
public final class SkillCodecs {
    private SkillCodecs() {}

    public static final StreamCodec<FriendlyByteBuf, Skill> STREAM_CODEC =
            StreamCodec.of(SkillCodecs::write, SkillCodecs::read);

    public static void write(FriendlyByteBuf buffer, Skill skill) {
        // Checking first means invalid data throws before any encoding starts.
        validate(skill);
        DefinitionWire.encodeBounded(buffer, skill, DefinitionWire.MAX_SKILL_BYTES, SkillCodecs::writeUnchecked);
    }

    private static void writeUnchecked(FriendlyByteBuf buffer, Skill skill) {
        // This index is taken in the scratch buffer, so the final bytes() check measures only this
        // skill's bytes.
        int start = buffer.writerIndex();
        buffer.writeBoolean(skill.isActive());
        buffer.writeUtf(DefinitionWire.id(skill.getID()), DefinitionWire.MAX_ID);
        buffer.writeInt(skill.getMaximumLevel());
        DefinitionWire.list(buffer, skill.getPrices(), DefinitionWire.MAX_TABLE, FriendlyByteBuf::writeInt);
        // writeEnum sends the constant's position, so reordering SkillType or SkillOwner constants
        // changes what readers decode.
        buffer.writeEnum(skill.getType());
        // The category is written as length-bounded text, not passed through the id check.
        buffer.writeUtf(skill.getCategory(), DefinitionWire.MAX_ID);
        buffer.writeUtf(skill.getIcon(), 256);
        buffer.writeUtf(skill.getDisplayName(), 256);
        buffer.writeUtf(skill.getDescription(), DefinitionWire.MAX_TEXT);
        // The limits of 64 modifiers and 128 named values match those in read and validate.
        DefinitionWire.list(buffer, skill.getModifiers(), 64, DefinitionCodecs::writeModifier);
        DefinitionWire.map(buffer, skill.getValues(), 128, DefinitionCodecs::writeValue);
        DefinitionCodecs.writeConfig(buffer, skill.configuration());
        buffer.writeEnum(skill.getOwner());
        DefinitionWire.bytes(start, buffer.writerIndex(), DefinitionWire.MAX_SKILL_BYTES);
    }

    public static Skill read(FriendlyByteBuf buffer) {
        // The start index lets the check after the last field measure every byte this skill
        // consumed.
        int start = buffer.readerIndex();
        boolean active = buffer.readBoolean();
        String id = DefinitionWire.id(buffer.readUtf(DefinitionWire.MAX_ID));
        int max = buffer.readInt();
        // The maximum level must be between 1 and 99. Each price is checked for being non-negative
        // as it is read, but the number of prices is checked against max only in validate.
        if (max < 1 || max > DefinitionWire.MAX_TABLE)
            throw new IllegalArgumentException("定义等级非法");
        List<Integer> prices = DefinitionWire.list(buffer, DefinitionWire.MAX_TABLE, b -> {
            int price = b.readInt();
            if (price < 0) throw new IllegalArgumentException("价格为负");
            return price;
        });
        Enums.SkillType type = buffer.readEnum(Enums.SkillType.class);
        String category = buffer.readUtf(DefinitionWire.MAX_ID);
        String icon = buffer.readUtf(256);
        String name = buffer.readUtf(256);
        String description = buffer.readUtf(DefinitionWire.MAX_TEXT);
        List<Modifier> modifiers = DefinitionWire.list(
                buffer, 64, DefinitionCodecs::readModifier);
        Map<String, ValueSet> values = DefinitionWire.map(
                buffer, 128, DefinitionCodecs::readValue);
        SkillConfiguration config = DefinitionCodecs.readConfig(buffer);
        SkillOwner owner = buffer.readEnum(SkillOwner.class);
        // This runs before the Skill is built, so an over-budget record fails without constructing
        // anything.
        DefinitionWire.bytes(start, buffer.readerIndex(), DefinitionWire.MAX_SKILL_BYTES);
        Skill skill = new Skill(active, id, max, prices, type, category, icon,
                name, description, modifiers, values, config, owner);
        // validate catches the rules that span several fields: table lengths against max, whether
        // the icon parses, and surrogates in text. For example, max 3 with only 2 prices gets
        // through the list read but fails here.
        validate(skill);
        return skill;
    }

    /**
     * Shared by write and read. Checks ids, table lengths, text limits, the icon, rule id lists
     * and finite numbers, and throws IllegalArgumentException on the first rule broken.
     */
    public static void validate(Skill skill) {
        DefinitionWire.id(skill.getID());
        int max = skill.getMaximumLevel();
        // The prices table needs at least max entries and at most 99. With max 5, any size from 5
        // to 99 passes.
        if (max < 1 || max > DefinitionWire.MAX_TABLE || skill.getPrices().size() < max
                || skill.getPrices().size() > DefinitionWire.MAX_TABLE
                || skill.getModifiers().size() > 64 || skill.getValues().size() > 128)
            throw new IllegalArgumentException("定义表长度非法");
        DefinitionWire.text(skill.getCategory(), DefinitionWire.MAX_ID);
        DefinitionWire.text(skill.getIcon(), 256);
        DefinitionWire.text(skill.getDisplayName(), 256);
        DefinitionWire.text(skill.getDescription(), DefinitionWire.MAX_TEXT);
        if (ResourceLocation.tryParse(skill.getIcon()) == null)
            throw new IllegalArgumentException("定义图标非法");
        SkillConfiguration config = skill.configuration();
        if (config.levelRequirement() < 0
                || config.incompatibleSkills().size() > DefinitionWire.MAX_SKILLS
                || config.skillPrerequisites().size() > DefinitionWire.MAX_SKILLS)
            throw new IllegalArgumentException("定义规则超预算");
        // Each rule id must be legal. Duplicates are rejected only on read, by DefinitionWire.ids.
        config.incompatibleSkills().forEach(DefinitionWire::id);
        config.skillPrerequisites().forEach(DefinitionWire::id);
        for (Modifier modifier : skill.getModifiers()) {
            DefinitionWire.id(modifier.attribute());
            DefinitionWire.text(modifier.unit(), 256);
            // Modifier tables follow the same length rule as prices. Each float must also be
            // finite, matching what writeModifier checks.
            if (modifier.values().size() < max || modifier.values().size() > DefinitionWire.MAX_TABLE)
                throw new IllegalArgumentException("属性表长度非法");
            for (float value : modifier.values())
                if (!Float.isFinite(value)) throw new IllegalArgumentException("属性值非有限");
        }
        for (var entry : skill.getValues().entrySet()) {
            // Value keys follow the same id rule that DefinitionWire.map applies when writing
            // them.
            DefinitionWire.id(entry.getKey());
            ValueSet values = entry.getValue();
            DefinitionWire.text(values.unit(), 256);
            if (values.values().size() < max || values.values().size() > DefinitionWire.MAX_TABLE)
                throw new IllegalArgumentException("数值表长度非法");
            for (float value : values.values())
                if (!Float.isFinite(value)) throw new IllegalArgumentException("数值非有限");
        }
    }
}
