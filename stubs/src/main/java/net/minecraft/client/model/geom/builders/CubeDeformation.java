// Stand-in for Minecraft's CubeDeformation: only the members this project calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
    public CubeDeformation(float grow) {
    }
}
