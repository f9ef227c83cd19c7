// Stand-in for Minecraft's DamageTypes: only the members this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla damage types; in place of the vanilla data pack, each is put into the damage type registry here. */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire", "inFire", 0.1F);
    ResourceKey<DamageType> CAMPFIRE = create("campfire", "inFire", 0.1F);
    ResourceKey<DamageType> ON_FIRE = create("on_fire", "onFire", 0);
    ResourceKey<DamageType> LAVA = create("lava", "lava", 0.1F);
    ResourceKey<DamageType> HOT_FLOOR = create("hot_floor", "hotFloor", 0.1F);
    ResourceKey<DamageType> FALL = create("fall", "fall", 0);
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world", "outOfWorld", 0);
    ResourceKey<DamageType> GENERIC = create("generic", "generic", 0);
    ResourceKey<DamageType> MAGIC = create("magic", "magic", 0);
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic", "indirectMagic", 0);
    ResourceKey<DamageType> FREEZE = create("freeze", "freeze", 0);
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack", "mob", 0.1F);
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro", "mob", 0.1F);
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack", "player", 0.1F);
    ResourceKey<DamageType> ARROW = create("arrow", "arrow", 0.1F);
    ResourceKey<DamageType> SONIC_BOOM = create("sonic_boom", "sonic_boom", 0);

    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType> create(String id, String msgId, float exhaustion) {
        // This runs when the interface's fields are first initialised, so these types reach the
        // registry only after some DamageTypes field has been read; in the game they come from
        // data and need no such access.
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        ((Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location())).register(key, new DamageType(msgId, exhaustion));
        return key;
    }
}
