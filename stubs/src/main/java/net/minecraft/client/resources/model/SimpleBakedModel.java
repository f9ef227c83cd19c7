// Stand-in for Minecraft's SimpleBakedModel: only the members this project calls.
package net.minecraft.client.resources.model;

public abstract class SimpleBakedModel implements BakedModel {
    private SimpleBakedModel() {
    }
}
