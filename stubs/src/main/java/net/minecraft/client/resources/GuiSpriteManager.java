// Stand-in for Minecraft's GuiSpriteManager: only the members this project calls.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return new TextureAtlasSprite(ATLAS, location);
    }
}
