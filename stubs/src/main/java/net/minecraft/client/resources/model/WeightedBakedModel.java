// Stand-in for Minecraft's WeightedBakedModel: only the members this project calls.
package net.minecraft.client.resources.model;

public abstract class WeightedBakedModel implements BakedModel {
    private WeightedBakedModel() {
    }
}
