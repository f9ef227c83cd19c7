// Stand-in for Minecraft's EntityModelSet: only the members this project calls.
// No layer definitions are loaded, so each bake gives a bare root part.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
