/*
 * A beneficial mob effect that raises attack damage and channel move speed by a fixed 10% of the
 * total, and on every server tick recomputes flat bonuses to spell power, skill haste and cast
 * speed from SoulSplitRules. The fixed modifiers are registered through MobEffect. The three
 * dynamic ones are written by bonus under the same BONUS id and removed by hand when the effect
 * ends.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** 月华归途：攻击伤害与引导移速提升 10%，并按 SoulSplitRules 动态加成法术强度、技能急速与施法速度。 */
public final class MoonlitReturnEffect extends MobEffect {
    /**
     * One id serves all five attributes; modifier ids only need to be unique within a single
     * attribute instance.
     */
    private static final ResourceLocation BONUS = ResourceLocation.fromNamespaceAndPath("eden_power", "moonlit_return_bonus");

    public MoonlitReturnEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9ADFEA);
        // ADD_MULTIPLIED_TOTAL with 0.10 multiplies the final value by 1.10, whatever the
        // amplifier.
        addAttributeModifier(Attributes.ATTACK_DAMAGE, BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                level -> 0.10D);
        addAttributeModifier(AttributeRegistry.CHANNEL_MOVE_SPEED, BONUS,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, level -> 0.10D);
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        super.addAttributeModifiers(attributes, amplifier);
        // Refreshing at once means the dynamic bonuses exist from the moment the effect is
        // applied, not only after the first tick.
        refresh(attributes);
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributes) {
        super.removeAttributeModifiers(attributes);
        // The dynamic bonuses are not registered through addAttributeModifier, so super does not
        // remove them; they are removed here by id.
        for (var attribute : List.of(AttributeRegistry.SPELL_POWER, AttributeRegistry.SKILL_HASTE,
                AttributeRegistry.CAST_SPEED)) {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) instance.removeModifier(BONUS);
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The effect ticks every tick, and only the server recomputes; returning true keeps the
        // effect active.
        if (!entity.level().isClientSide) refresh(entity.getAttributes());
        return true;
    }

    private static void refresh(AttributeMap attributes) {
        bonus(attributes, AttributeRegistry.SPELL_POWER, SoulSplitRules::powerBonus);
        bonus(attributes, AttributeRegistry.SKILL_HASTE, SoulSplitRules::hasteBonus);
        bonus(attributes, AttributeRegistry.CAST_SPEED, SoulSplitRules::castBonus);
    }

    static void bonus(AttributeMap attributes, Holder<Attribute> attribute,
            DoubleUnaryOperator rule) {
        AttributeInstance instance = attributes.getInstance(attribute);
        if (instance == null) return;
        // Below, the attribute value is rebuilt without this effect's own modifier, so the bonus
        // is never computed from a value it already raised.
        AttributeModifier previous = instance.getModifier(BONUS);
        double base = instance.getBaseValue();
        double baseStep = 1.0D;
        double totalStep = 1.0D;
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (modifier.id().equals(BONUS)) continue;
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) base += modifier.amount();
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) baseStep += modifier.amount();
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) totalStep *= 1.0D + modifier.amount();
        }
        // Example: base 10 with +2 flat, +0.5 base multiplier and +0.1 total multiplier gives base
        // 12, baseStep 1.5, totalStep 1.1 and factor 1.65.
        double factor = baseStep * totalStep;
        double amount = SoulSplitRules.modifierAmount(base, factor, rule);
        // Skipping near-identical amounts avoids rewriting the modifier on every tick when nothing
        // changed.
        if (previous != null && Math.abs(previous.amount() - amount) < 1.0E-8D) return;
        // Applied as ADD_VALUE, the amount is added before the multipliers, so it reaches the
        // final attribute value scaled by factor; transient modifiers are not saved with the
        // entity.
        instance.addOrUpdateTransientModifier(new AttributeModifier(BONUS, amount, AttributeModifier.Operation.ADD_VALUE));
    }
}
