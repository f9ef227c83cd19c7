package com.dalbenia.edenpower.impl.client.tooltips;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.neoforged.fml.ModList;

/**
 * Temporarily disables Modern UI's tooltip shadow by setting its shadow alpha to zero. All
 * access is by reflection so this is a no-op when Modern UI is not installed.
 */
public final class ModernUiTooltipShadow {

    /**
     * Only consulted through ModList, so Modern UI classes are never touched unless that mod is
     * loaded.
     */
    private static final String MOD_ID = "modernui";
    private static final String TOOLTIP_RENDERER = "icyllis.modernui.mc.TooltipRenderer";
    private static final String[] SHADOW_ALPHA_FIELDS = {"sShadowAlpha", "sShadowOpacity"};

    private static boolean resolved;
    private static Field shadowAlphaField;
    private static int depth;
    private static boolean applied;
    private static float savedAlpha;

    private ModernUiTooltipShadow() {
    }

    /**
     * Turns the Modern UI tooltip shadow off (the outermost call records and clears it). Pair
     * every call with {@link #restore()}.
     */
    public static void suppress() {
        // Counted before the resolve check so every restore() balances, even when no field could
        // be found.
        depth++;
        if (depth > 1) {
            return; // nested call while another tooltip is open, shadow is already off
        }
        if (!resolve()) {
            return;
        }
        try {
            // Recorded only by the outermost call, so nested calls never overwrite it with the
            // already-zeroed value.
            savedAlpha = shadowAlphaField.getFloat(null);
            shadowAlphaField.setFloat(null, 0.0F);
            applied = true;
        } catch (Throwable ignored) {
            applied = false;
        }
    }

    /**
     * Restores the Modern UI tooltip shadow once the outermost open tooltip has drawn.
     */
    public static void restore() {
        // Ignores an unmatched restore() so depth cannot go negative and break the next
        // suppress/restore pair.
        if (depth == 0) {
            return;
        }
        depth--;
        if (depth > 0) {
            return; // an inner (recursive) tooltip finished, leave the shadow off
        }
        // Skips writing back when the field was never found or zeroing it failed, so a stale
        // savedAlpha is never written.
        if (!applied) {
            return;
        }
        // Cleared before the write so a failing write is not retried on later restores.
        applied = false;
        try {
            shadowAlphaField.setFloat(null, savedAlpha);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves the Modern UI shadow-alpha static field once. Prefers the known Modern UI names(sShadowAlpha / sShadowOpacity)
     * and otherwise scans fields on TooltipRenderer for a float whose name looks like the tooltip shadow alpha (it contains "shadow" and an alpha/opacity/strength keyword).
     */
    private static boolean resolve() {
        if (resolved) {
            return shadowAlphaField != null;
        }
        // Set before the lookup so a failed lookup is not repeated for every tooltip.
        resolved = true;
        try {
            if (ModList.get() == null || !ModList.get().isLoaded(MOD_ID)) {
                return false; // Modern UI not installed, nothing to adjust
            }
            // Loaded without initialising, so resolving the field does not run TooltipRenderer's
            // static initialiser.
            Class<?> type = Class.forName(TOOLTIP_RENDERER, false, ModernUiTooltipShadow.class.getClassLoader());
            for (String name : SHADOW_ALPHA_FIELDS) {
                Field candidate = staticFloatField(type, name);
                if (candidate != null) {
                    shadowAlphaField = candidate;
                    return true;
                }
            }
            // Fallback: discover the shadow-alpha float by its name pattern.
            Field fallback = null;
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != float.class) {
                    continue;
                }
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (name.contains("shadow") && (name.contains("alpha") || name.contains("opacity") || name.contains("strength"))) {
                    // Keeps the first match, but a name containing "alpha" replaces any earlier
                    // opacity or strength match.
                    if (fallback == null || name.contains("alpha")) {
                        fallback = field;
                    }
                }
            }
            if (fallback != null) {
                fallback.setAccessible(true);
                shadowAlphaField = fallback;
            }
        } catch (Throwable ignored) {
            // Modern UI internals changed or isn't on the classpath, fall back to the normal shadow.
        }
        return shadowAlphaField != null;
    }

    /**
     * Looks up a named static float field on {@code type}, or returns null if absent or not a static float.
     */
    private static Field staticFloatField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == float.class) {
                field.setAccessible(true);
                return field;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
