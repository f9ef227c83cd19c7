// Stand-in for Minecraft's AbstractTexture: only the members this project calls.
// No GL texture is made, so the id stays -1.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public int getId() {
        return -1;
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }
}
