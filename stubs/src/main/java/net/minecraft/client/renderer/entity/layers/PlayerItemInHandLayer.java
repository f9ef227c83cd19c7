// Stand-in for Minecraft's PlayerItemInHandLayer: only the members this project calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.player.Player;

/**
 * Adds nothing to its parent layer, where Minecraft's version draws a spyglass in use at the head.
 */
public class PlayerItemInHandLayer<T extends Player, M extends EntityModel<T>> extends ItemInHandLayer<T, M> {
    public PlayerItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer, itemInHandRenderer);
    }
}
