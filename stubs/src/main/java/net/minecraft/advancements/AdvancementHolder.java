// Stand-in for Minecraft's AdvancementHolder: only the members this project calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
