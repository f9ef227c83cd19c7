// Stand-in for Minecraft's TextureManager: only the members this project calls.
// It hands out one texture object per location (the two atlases among them) and reads no image.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public TextureManager() {
        byPath.put(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        byPath.put(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.computeIfAbsent(location, key -> new AbstractTexture() {});
    }

    public void release(ResourceLocation location) {
        byPath.remove(location);
    }
}
