/*
 * Reduces the inputs that skill detail text depends on to one counter. revision() samples the
 * language, font, player, three attributes and four key bindings on every call. It compares them
 * with the last snapshot by reference, or with Double.compare for the attributes, and increments
 * the counter once if anything differs. SkillSearch stores the number and drops its cache when the
 * number changes. clear() forgets the stored objects and increments the counter.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.mojang.blaze3d.platform.InputConstants;
import com.dalbenia.edenpower.progression.client.SkillDetailEnvironment;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

// 把所有影响技能详情文案的环境压成一个递增修订号，供缓存一次比对即知是否失效
public final class SkillTextEnvironment {

    private static Object language, font, player;
    /**
     * Double.compare treats NaN as equal to itself, so an attribute that stays NaN does not keep
     * bumping the revision.
     */
    private static double haste = Double.NaN, power = Double.NaN, castSpeed = Double.NaN;
    private static final InputConstants.Key[] KEYS = new InputConstants.Key[4];
    private static final Object[] MODIFIERS = new Object[4];
    private static long revision;

    private SkillTextEnvironment() {
    }

    public static long revision() {
        var mc = Minecraft.getInstance();
        var currentLanguage = Language.getInstance();
        double currentHaste = SkillDetailEnvironment.source().attribute(SkillDetailEnvironment.Attribute.HASTE);
        double currentPower = SkillDetailEnvironment.source().attribute(SkillDetailEnvironment.Attribute.POWER);
        double currentCast = SkillDetailEnvironment.source().attribute(SkillDetailEnvironment.Attribute.CAST_SPEED);
        boolean changed = language != currentLanguage || font != mc.font || player != mc.player
                || Double.compare(haste, currentHaste) != 0 || Double.compare(power, currentPower) != 0
                || Double.compare(castSpeed, currentCast) != 0;
        // Each updateKey call runs regardless of earlier results, so all four slots record their
        // current key even when something else already changed.
        changed |= updateKey(0, SkillDetailEnvironment.source().key(SkillDetailEnvironment.Key.MARK));
        changed |= updateKey(1, SkillDetailEnvironment.source().key(SkillDetailEnvironment.Key.SNEAK));
        changed |= updateKey(2, SkillDetailEnvironment.source().key(SkillDetailEnvironment.Key.BELT));
        changed |= updateKey(3, SkillDetailEnvironment.source().key(SkillDetailEnvironment.Key.CHAIN));
        if (changed) {
            language = currentLanguage;
            font = mc.font;
            player = mc.player;
            haste = currentHaste;
            power = currentPower;
            castSpeed = currentCast;
            // One increment per call, however many inputs changed.
            revision++;
        }
        return revision;
    }

    private static boolean updateKey(int index, KeyMapping mapping) {
        var key = mapping.getKey();
        var modifier = mapping.getKeyModifier();
        // The key and modifier are compared by reference against the last values stored for this
        // slot.
        if (KEYS[index] == key && MODIFIERS[index] == modifier) return false;
        KEYS[index] = key;
        MODIFIERS[index] = modifier;
        return true;
    }

    public static void clear() {
        // Increments the revision immediately and nulls the stored objects, so the next revision()
        // compares against nulls. Attributes and key slots keep their stored values.
        player = language = font = null;
        revision++;
    }
}
