// Stand-in for Minecraft's LightTexture: only the members this project calls.
// Packed light is block light in bits 4-7 and sky light in bits 20-23.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
