// Stand-in for Minecraft's DataComponents: only the members this project calls.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Components kept in memory only: their codecs belong to the item stand-ins. */
public final class DataComponents {
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<Tool> TOOL = register("tool");

    private DataComponents() {}

    @SuppressWarnings("unchecked")
    private static <T> DataComponentType<T> register(String name) {
        Registry<DataComponentType<?>> registry = (Registry<DataComponentType<?>>) BuiltInRegistries.REGISTRY.get(Registries.DATA_COMPONENT_TYPE.location());
        // Both codec() and streamCodec() of these types return null here. Minecraft's enchantments
        // and tool components carry a persistent codec and a network codec.
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        registry.register(ResourceKey.create(Registries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }
}
