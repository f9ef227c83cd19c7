/*
 * Declares nine synced ranged attributes under the eden_power namespace through one
 * DeferredRegister, plus the id for the channel move-speed modifier. The holders resolve to
 * attributes only after ATTRIBUTES is registered on the mod event bus. Two readers return the live
 * attribute value. When the entity is null or lacks the attribute, they fall back:
 * channelMoveSpeedPercent to 50, safeValue to 0.
 */
package com.dalbenia.edenpower.impl.server.active;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AttributeRegistry {

    /**
     * Every holder below belongs to this register. It must be attached to the mod event bus during
     * mod construction, or none of them will resolve.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "eden_power");

    /**
     * The default of 1.0 is the neutral value for a multiplier. The range lets it drop to 0 but
     * caps it at 1024, like every attribute here.
     */
    public static final DeferredHolder<Attribute, Attribute> SP_MULTIPLIER =
            ATTRIBUTES.register("sp_multiplier", () -> new RangedAttribute("attribute.name.eden_power.sp_multiplier", 1.0, 0.0, 1024.0).setSyncable(true));

    /**
     * The minimum equals the default of 1.0, so modifiers can raise this value but never push it
     * below normal.
     */
    public static final DeferredHolder<Attribute, Attribute> EATING_SPEED =
            ATTRIBUTES.register("eating_speed", () -> new RangedAttribute("attribute.name.eden_power.eating_speed", 1.0, 1.0, 1024.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> VILLAGER_REPUTATION =
            ATTRIBUTES.register("villager_reputation", () -> new RangedAttribute("attribute.name.eden_power.villager_reputation", 0.0, 0.0, 1024.0).setSyncable(true));

    /**
     * The default pool is 100. A safeValue read on an entity without this attribute still returns
     * 0, not 100.
     */
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA =
            ATTRIBUTES.register("max_mana", () -> new RangedAttribute("attribute.name.eden_power.max_mana", 100.0, 0.0, 1024.0).setSyncable(true));

    /**
     * The default of 5.0 is used whenever no modifier changes it. How often it applies is decided
     * by whatever reads it.
     */
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN =
            ATTRIBUTES.register("mana_regen", () -> new RangedAttribute("attribute.name.eden_power.mana_regen", 5.0, 0.0, 1024.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> SKILL_HASTE =
            ATTRIBUTES.register("skill_haste", () -> new RangedAttribute("attribute.name.eden_power.skill_haste", 0.0, 0.0, 1024.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER =
            ATTRIBUTES.register("spell_power", () -> new RangedAttribute("attribute.name.eden_power.spell_power", 0.0, 0.0, 1024.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> CAST_SPEED =
            ATTRIBUTES.register("cast_speed", () -> new RangedAttribute("attribute.name.eden_power.cast_speed", 0.0, 0.0, 1024.0).setSyncable(true));

    /**
     * 蓄力移速默认档位（百分比）。
     */
    public static final double DEFAULT_CHANNEL_MOVE_SPEED = 50.0;

    public static final DeferredHolder<Attribute, Attribute> CHANNEL_MOVE_SPEED =
            ATTRIBUTES.register("channel_move_speed", () -> new RangedAttribute(
                    "attribute.name.eden_power.channel_move_speed",
                    DEFAULT_CHANNEL_MOVE_SPEED,
                    0.0,
                    1024.0
            ).setSyncable(true));

    /**
     * Shares its path with the CHANNEL_MOVE_SPEED attribute but is a separate modifier id. Reusing
     * it replaces the earlier modifier rather than stacking with it.
     */
    public static final ResourceLocation CHANNEL_MOVE_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("eden_power", "channel_move_speed");

    /**
     * Returns the default of 50 when the entity is null or its attribute map has no
     * CHANNEL_MOVE_SPEED entry, for example when the attribute was never added to that entity
     * type.
     */
    public static double channelMoveSpeedPercent(LivingEntity living) {
        if (living == null) return DEFAULT_CHANNEL_MOVE_SPEED;
        AttributeInstance instance = living.getAttribute(CHANNEL_MOVE_SPEED);
        return instance == null ? DEFAULT_CHANNEL_MOVE_SPEED : instance.getValue();
    }

    /**
     * The 0.0 fallback ignores the attribute's own default. For example, an entity lacking
     * MAX_MANA reads as 0 here, not 100.
     */
    public static double safeValue(LivingEntity living, DeferredHolder<Attribute, Attribute> attr) {
        if (living == null) return 0.0;
        AttributeInstance attrInstance = living.getAttribute(attr);
        if (attrInstance == null) return 0.0;
        return attrInstance.getValue();
    }

}
