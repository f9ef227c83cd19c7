// Stand-in for Minecraft's MobEffect: only the members this project calls.
package net.minecraft.world.effect;

import it.unimi.dsi.fastutil.ints.Int2DoubleFunction;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Template> modifiers = new HashMap<>();

    private record Template(ResourceLocation id, AttributeModifier.Operation operation, Int2DoubleFunction amount) {
    }

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    /** The amount grows with the level: amount * (amplifier + 1). */
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        return addAttributeModifier(attribute, id, op, amplifier -> amount * (amplifier + 1));
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, AttributeModifier.Operation op, Int2DoubleFunction amount) {
        modifiers.put(attribute, new Template(id, op, amount));
        return this;
    }

    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance i = attributes.getInstance(attribute);
            if (i != null) i.addOrUpdateTransientModifier(new AttributeModifier(m.id(), m.amount().get(amplifier), m.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance i = attributes.getInstance(attribute);
            if (i != null) i.removeModifier(m.id());
        });
    }
}
