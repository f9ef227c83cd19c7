// Stand-in for Minecraft's Attributes: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("generic.armor", new RangedAttribute("attribute.name.generic.armor", 0, 0, 30).setSyncable(true));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0, 0, 20).setSyncable(true));
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> LUCK = register("generic.luck", new RangedAttribute("attribute.name.generic.luck", 0, -1024, 1024).setSyncable(true));
    public static final Holder<Attribute> OXYGEN_BONUS = register("generic.oxygen_bonus", new RangedAttribute("attribute.name.generic.oxygen_bonus", 0, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("player.block_break_speed", new RangedAttribute("attribute.name.player.block_break_speed", 1, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("player.block_interaction_range", new RangedAttribute("attribute.name.player.block_interaction_range", 4.5, 0, 64).setSyncable(true));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("player.entity_interaction_range", new RangedAttribute("attribute.name.player.entity_interaction_range", 3, 0, 64).setSyncable(true));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2, 0, 2048));
    public static final Holder<Attribute> GRAVITY = register("generic.gravity", new RangedAttribute("attribute.name.generic.gravity", 0.08, -1, 1).setSyncable(true));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0, 0, 1));
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", new RangedAttribute("attribute.name.generic.max_health", 20, 1, 1024).setSyncable(true));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0, 1024).setSyncable(true));
    public static final Holder<Attribute> SCALE = register("generic.scale", new RangedAttribute("attribute.name.generic.scale", 1, 0.0625, 16).setSyncable(true));

    private static Holder<Attribute> register(String id, Attribute attribute) {
        return BuiltInRegistries.ATTRIBUTE.register(ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(id)), attribute);
    }
}
