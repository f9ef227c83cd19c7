/*
 * Turns selected-spell values into at most eight label/value rows in a fixed order: name, slot,
 * level, mana, cooldown, cast or channel time, power and damage. update compares each input with
 * the previous call and rebuilds only the rows whose inputs changed. It rebuilds the returned list
 * only when a row was replaced or removed, and otherwise returns the same list. A new environment
 * revision clears everything first, so every row is rebuilt.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class SelectedSpellTextCache {
    /**
     * Value color used for level 0 and for a mana cost the player cannot pay.
     */
    private static final int DENIED = 0xFFE0563C;

    public record Line(Component label, int color, Component value, int valueColor) {}

    public record Values(String name, int level, int maximum, boolean sustained,
                         float mana, float requiredMana, float cooldown, float cast,
                         double power, float damage) {}

    /**
     * Arrays indexed by row number; a null row is left out of the output.
     */
    private final Line[] rows = new Line[8];
    private final Component[] labels = new Component[8];
    private final String[] labelKeys = new String[8];
    private List<Line> lines = List.of();
    private Values previous;
    private int slot = Integer.MIN_VALUE;
    private int slots;
    private int remaining = Integer.MIN_VALUE;
    private float cooldown = Float.NaN;
    private boolean enough;
    private long environment = Long.MIN_VALUE;
    private boolean dirty;

    public List<Line> update(Values value, int nextRemaining, float nextCooldown, boolean nextEnough,
                             int nextSlot, int nextSlots, long nextEnvironment) {
        if (environment != nextEnvironment) {
            clear();
            environment = nextEnvironment;
        }
        Values old = previous;
        // The name is used as a translation key and is rebuilt only when the string changes.
        if (old == null || !Objects.equals(value.name, old.name)) {
            rows[0] = new Line(Component.translatable(value.name), 0xFFFFFFFF, null, 0xFFFFFFFF);
            dirty = true;
        }
        if (old == null || slot != nextSlot || slots != nextSlots) {
            // The slot is shown 1-based, e.g. slot 0 of 5 becomes "1 / 5". The row is dropped when
            // the slot is negative.
            rows[1] = nextSlot < 0 ? null : new Line(Component.literal((nextSlot + 1) + " / " + nextSlots),
                    0xFFA79878, null, 0xFFA79878);
            dirty = true;
        }
        if (old == null || value.level != old.level || value.maximum != old.maximum) {
            pair(2, "level", value.level + " / " + value.maximum, value.level > 0 ? 0xFFFFFFFF : DENIED);
        }
        // This row depends on the enough flag as well, so the value turns to the denied color as
        // soon as mana drops below the cost. It is removed when the cost is 0.
        if (old == null || value.mana != old.mana || value.sustained != old.sustained || enough != nextEnough) {
            if (value.mana > 0.0F) pair(3, value.sustained ? "total_mana_cost" : "mana_cost",
                    number(value.mana), nextEnough ? 0xFFFFFFFF : DENIED);
            else remove(3);
        }
        if (old == null || remaining != nextRemaining || cooldown != nextCooldown) {
            // Example: 30 ticks left on an 8 s cooldown gives "1.50 / 8.00".
            pair(4, "cooldown", String.format(Locale.ROOT, "%.2f / %.2f", nextRemaining / 20.0F, nextCooldown),
                    nextRemaining > 0 ? 0xFFF2D06B : 0xFFFFFFFF);
        }
        if (old == null || value.cast != old.cast || value.sustained != old.sustained) {
            pair(5, value.sustained ? "channel_duration" : "cast_time",
                    String.format(Locale.ROOT, "%.2f", value.cast), 0xFFFFFFFF);
        }
        if (old == null || value.power != old.power) {
            pair(6, "spell_power", String.format(Locale.ROOT, "%.2f", value.power), 0xFFFFFFFF);
        }
        if (old == null || value.damage != old.damage || value.sustained != old.sustained) {
            if (value.damage > 0.0F) pair(7, value.sustained ? "damage_per_hit" : "damage",
                    number(value.damage), 0xFFFFFFFF);
            else remove(7);
        }
        // Inputs are stored only after all comparisons, so each check compares against the
        // previous call.
        previous = value;
        slot = nextSlot;
        slots = nextSlots;
        remaining = nextRemaining;
        cooldown = nextCooldown;
        enough = nextEnough;
        if (dirty) {
            // Null rows are skipped, so removed rows leave no gaps and later rows move up.
            List<Line> result = new ArrayList<>(8);
            for (Line row : rows) if (row != null) result.add(row);
            lines = List.copyOf(result);
            dirty = false;
        }
        return lines;
    }

    /**
     * Label components are cached per row and rebuilt only when the key changes, such as switching
     * between mana_cost and total_mana_cost. A new Line is always created and the row is marked
     * dirty.
     */
    private void pair(int row, String key, String text, int color) {
        Component label = labels[row];
        if (!key.equals(labelKeys[row])) {
            labelKeys[row] = key;
            labels[row] = label = Component.translatable("gui.eden_power.spell_hud." + key);
        }
        rows[row] = new Line(label, 0xFFA79878, Component.literal(text), color);
        dirty = true;
    }

    private void remove(int row) {
        rows[row] = null;
        dirty = true;
    }

    /**
     * Values within 0.05 of a whole number print as an integer: 12.03 gives "12", 4.96 gives "5"
     * and 12.3 gives "12.3".
     */
    private static String number(float value) {
        if (Math.abs(value - Math.round(value)) < 0.05F) return String.valueOf(Math.round(value));
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Clearing previous makes the next update rebuild every row, even though slot, remaining and
     * cooldown keep their old values.
     */
    public void clear() {
        Arrays.fill(rows, null);
        Arrays.fill(labels, null);
        Arrays.fill(labelKeys, null);
        previous = null;
        lines = List.of();
        dirty = false;
        environment = Long.MIN_VALUE;
    }
}
