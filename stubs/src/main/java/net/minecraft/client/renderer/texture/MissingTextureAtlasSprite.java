// Stand-in for Minecraft's MissingTextureAtlasSprite: only the members this project calls.
package net.minecraft.client.renderer.texture;

public final class MissingTextureAtlasSprite {
    private static final AbstractTexture TEXTURE = new AbstractTexture() {};

    public static AbstractTexture getTexture() {
        return TEXTURE;
    }
}
