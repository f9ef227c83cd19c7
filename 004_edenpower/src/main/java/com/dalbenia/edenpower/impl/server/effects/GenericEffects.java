package com.dalbenia.edenpower.impl.server.effects;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.definition.DefinitionCodecs;
import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.impl.util.AttributeUpdates;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Attribute-modifier skills (GENERIC and CUSTOM): each modifier of the skill becomes a transient
 * attribute modifier sized by the active level, and is removed at level 0 or while disabled.
 * Transient modifiers are never saved, so login and respawn rebuild them with restoreEffects.
 */
public final class GenericEffects {
  private GenericEffects() {}

  /** Rebuilds the modifiers of every loaded GENERIC or CUSTOM skill. */
  public static void restoreEffects(ServerPlayer player) {
    for (Skill skill : SkillCatalog.get().getAllSkills()) {
      if (skill.getType() == Enums.SkillType.GENERIC || skill.getType() == Enums.SkillType.CUSTOM) {
        applyEffects(skill, player);
      }
    }
  }

  public static void applyEffects(Skill skill, ServerPlayer player) {
    int level = SkillStateService.get().getActiveSkillLevel(player, skill.getID());
    for (Modifier modifier : skill.getModifiers()) {
      // Unknown attribute ids, or attributes the player does not have, are skipped.
      ResourceLocation attributeId = ResourceLocation.tryParse(modifier.attribute());
      Holder<Attribute> attribute = attributeId == null ? null
          : BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, attributeId)).orElse(null);
      AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
      if (instance == null) continue;
      ResourceLocation id = modifierId(skill.getID(), attributeId);
      if (level <= 0) {
        instance.removeModifier(id);
        continue;
      }
      double amount = modifier.getValue(level);
      // The multiplying operations hold percentages: swift_learn 15 on sp_multiplier 1.0 gives
      // 1.15. Flat additions (blocks, damage, mana) stay as written.
      if (modifier.operation() != Modifier.Operation.ADD_VALUE) amount /= 100.0D;
      AttributeUpdates.setTransient(instance, id, amount, DefinitionCodecs.gameOperation(modifier.operation()));
    }
  }

  /**
   * eden_power:skill_modifier_&lt;skill&gt;_&lt;attribute path&gt;, e.g. skill_modifier_oxygen_boost_generic_oxygen_bonus;
   * characters a resource path cannot hold become underscores.
   */
  private static ResourceLocation modifierId(String skillId, ResourceLocation attribute) {
    String path = ("skill_modifier_" + skillId + "_" + attribute.getPath()).toLowerCase(Locale.ROOT)
        .replace('.', '_').replaceAll("[^a-z0-9/_-]", "_");
    return ResourceLocation.fromNamespaceAndPath("eden_power", path);
  }
}
