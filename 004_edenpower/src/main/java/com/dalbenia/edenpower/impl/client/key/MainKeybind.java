/*
 * Declares the mod's client key mappings as static constants, all in the
 * "key.categories.eden_power" category, and reports whether some of them are held. Two private
 * checks share the same guards and differ only for keyboard keys. isKeyHeld accepts either a live
 * GLFW poll of the window or the mapping's own down state, while isKeyPhysicallyHeld relies on the
 * GLFW poll alone. Mouse bindings use the mapping's down state in both, and unbound keys read as
 * not held.
 */
package com.dalbenia.edenpower.impl.client.key;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public class MainKeybind {

    public static final KeyMapping DODGE_KEY = new KeyMapping(
            "key.eden_dodge.dodge", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.eden_power");

    public static final KeyMapping JOINT_POSE_KEY = new KeyMapping(
            "key.eden_power.joint_pose", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, "key.categories.eden_power");

    /** 标记纪念品槽位的按键；默认左 Alt。 */
    public static final KeyMapping MARK_KEEPSAKE_SLOT_KEY = new KeyMapping(
            "key.eden_power.mark_keepsake_slot", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.eden_power");

    /**
     * Uses the GUI conflict context, so it applies while a screen is open rather than in the
     * world; its default is Space.
     */
    public static final KeyMapping RETURN_TO_TOP_KEY = new KeyMapping(
            "key.eden_power.return_to_top", KeyConflictContext.GUI, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.eden_power");

    public static final KeyMapping CHAIN_MINING_KEY = new KeyMapping(
            "key.eden_power.chain_mining", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_GRAVE_ACCENT, "key.categories.eden_power");

    /**
     * Lenient check: true when the physical key is down or the mapping itself reports down.
     */
    public static boolean isChainMiningKeyHeld() {
        return isKeyHeld(CHAIN_MINING_KEY);
    }

    public static final KeyMapping BELT_KEY = new KeyMapping(
            "key.eden_power.belt", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.eden_power");

    /**
     * Physical check: for a keyboard key the mapping's own down state is ignored.
     */
    public static boolean isBeltKeyHeld() {
        return isKeyPhysicallyHeld(BELT_KEY);
    }

    /** 主动技能触发键；默认 F。 */
    public static final KeyMapping ACTIVE_SKILL_KEY = new KeyMapping(
            "key.eden_power.active_skill", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F,
            "key.categories.eden_power");

    /** 12 个主动技能栏槽位快捷键，默认不绑定。 */
    public static final List<KeyMapping> ACTIVE_SKILL_SLOT_KEYS = createActiveSkillSlotKeys();

    /**
     * Builds twelve mappings named active_skill_slot_1 through active_skill_slot_12 (slot + 1),
     * each bound to InputConstants.UNKNOWN, so none carries a key until the player binds one.
     */
    private static List<KeyMapping> createActiveSkillSlotKeys() {
        List<KeyMapping> keys = new ArrayList<>();
        for (int slot = 0; slot < 12; slot++) {
            keys.add(new KeyMapping(
                    "key.eden_power.active_skill_slot_" + (slot + 1),
                    KeyConflictContext.IN_GAME,
                    InputConstants.UNKNOWN,
                    "key.categories.eden_power"));
        }
        // List.copyOf gives an unmodifiable list, so callers cannot add or remove slot keys.
        return List.copyOf(keys);
    }

    /** 魔法飞轮触发键；默认左 Alt。 */
    public static final KeyMapping SPELL_WHEEL_KEY = new KeyMapping(
            "key.eden_power.spell_wheel", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, "key.categories.eden_power");

    /** 法术轮按键用物理按键检测：键盘按键只看实际按下状态。 */
    public static boolean isSpellWheelKeyHeld() {
        return isKeyPhysicallyHeld(SPELL_WHEEL_KEY);
    }

    /**
     * Uses the lenient check; this key shares the left-Alt default with SPELL_WHEEL_KEY, which
     * uses the physical check.
     */
    public static boolean isMarkKeepsakeKeyHeld() {
        return isKeyHeld(MARK_KEEPSAKE_SLOT_KEY);
    }
    
    /**
     * A null mapping, an unbound key or a missing window yields false; a non-keyboard binding
     * defers to mapping.isDown().
     */
    private static boolean isKeyHeld(KeyMapping mapping) {
        if (mapping == null) return false;
        InputConstants.Key key = mapping.getKey();
        if (key == null || key == InputConstants.UNKNOWN) {
            return false;
        }
        // GLFW key polling covers only keyboard key codes, so mouse bindings fall back to the
        // mapping's tracked state.
        if (key.getType() != InputConstants.Type.KEYSYM) {
            return mapping.isDown();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) return false;
        // Either source is enough: a key down in GLFW counts even if the mapping is not marked
        // down, and the reverse also holds.
        return InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue()) || mapping.isDown();
    }

    /**
     * Same guards as isKeyHeld, but for a keyboard key only the window poll decides, so the
     * mapping's down state cannot make it true.
     */
    private static boolean isKeyPhysicallyHeld(KeyMapping mapping) {
        if (mapping == null) {
            return false;
        }
        InputConstants.Key key = mapping.getKey();
        if (key == null || key == InputConstants.UNKNOWN) {
            return false;
        }
        if (key.getType() != InputConstants.Type.KEYSYM) {
            return mapping.isDown();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getWindow() == null) {
            return false;
        }
        return InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue());
    }
}
