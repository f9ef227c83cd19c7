// Stand-in for Minecraft's GameRenderer: only the members this project calls.
// No shader is loaded, so the shader getters answer null.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    public void checkEntityPostEffect(Entity entity) {}

    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionTexColorShader() { return null; }
    public static ShaderInstance getParticleShader() { return null; }
    public static ShaderInstance getRendertypeLightningShader() { return null; }
    public static ShaderInstance getRendertypeGlintShader() { return null; }
}
