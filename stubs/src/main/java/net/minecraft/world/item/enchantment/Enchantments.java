// Stand-in for Minecraft's Enchantments: only the members this project calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla enchantments named here; in place of the vanilla data pack, each is put into the enchantment registry here. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency", 5);
    public static final ResourceKey<Enchantment> PIERCING = key("piercing", 4);

    private static ResourceKey<Enchantment> key(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        RegistryAccess.BUILT_IN.registryOrThrow(Registries.ENCHANTMENT).register(key, new Enchantment(maxLevel));
        return key;
    }

    private Enchantments() {
    }
}
