// Stand-in for Minecraft's DefaultAttributes: only the members this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

/**
 * The attributes each living entity type starts with. The host passes {@link #suppliers()} to
 * EntityAttributeModificationEvent, so what mods add there lands here.
 */
public class DefaultAttributes {
    private static final List<Holder<Attribute>> LIVING = List.of(Attributes.MAX_HEALTH, Attributes.KNOCKBACK_RESISTANCE,
            Attributes.MOVEMENT_SPEED, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.GRAVITY, Attributes.SCALE);
    private static final Map<EntityType<?>, Set<Holder<Attribute>>> SUPPLIERS = new HashMap<>();

    static {
        Set<Holder<Attribute>> player = new LinkedHashSet<>(LIVING);
        player.addAll(List.of(Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.LUCK,
                Attributes.OXYGEN_BONUS, Attributes.BLOCK_BREAK_SPEED, Attributes.BLOCK_INTERACTION_RANGE, Attributes.ENTITY_INTERACTION_RANGE));
        SUPPLIERS.put(EntityType.PLAYER, player);
        for (EntityType<?> type : List.of(EntityType.ARMOR_STAND, EntityType.VILLAGER, EntityType.IRON_GOLEM))
            SUPPLIERS.put(type, new LinkedHashSet<>(LIVING));
    }

    public static Map<EntityType<?>, Set<Holder<Attribute>>> suppliers() {
        return SUPPLIERS;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** The attributes of an entity of this type; a type given none gets the plain living set. */
    public static Set<Holder<Attribute>> getSupplier(EntityType<?> type) {
        return SUPPLIERS.getOrDefault(type, Set.copyOf(LIVING));
    }
}
