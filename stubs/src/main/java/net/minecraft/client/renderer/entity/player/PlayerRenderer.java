// Stand-in for Minecraft's PlayerRenderer: only the members this project calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    /**
     * The slim flag is ignored here; in Minecraft it picks the slim-armed player model instead of
     * the wide one.
     */
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }
}
