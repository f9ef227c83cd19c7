// Stand-in for Minecraft's Options: only the members this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /**
     * Holds only these ten mappings, unlike Minecraft, whose list covers every built-in key and
     * each registered one.
     */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory};
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Boolean> japaneseGlyphVariants = new OptionInstance<>(false);
    private final OptionInstance<Boolean> reducedDebugInfo = new OptionInstance<>(false);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);

    private static KeyMapping key(String name, int key, String category) {
        return new KeyMapping(name, key, category);
    }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    /**
     * Fixed at 12 here, unlike Minecraft, which takes it from the render distance option and any
     * limit the server sets.
     */
    public int getEffectiveRenderDistance() { return 12; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<Boolean> japaneseGlyphVariants() { return japaneseGlyphVariants; }
    public OptionInstance<Boolean> reducedDebugInfo() { return reducedDebugInfo; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }

    /**
     * Writes nothing here, unlike Minecraft, which saves the options to its options file.
     */
    public void save() {
    }
}
