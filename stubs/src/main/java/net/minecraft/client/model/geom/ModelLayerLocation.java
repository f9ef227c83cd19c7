// Stand-in for Minecraft's ModelLayerLocation: only the members this project calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
}
