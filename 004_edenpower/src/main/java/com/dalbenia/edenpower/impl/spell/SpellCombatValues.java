/*
 * Holds the single function that looks up a player's spell power. install may succeed only once,
 * and power throws until it has.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.Objects;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerPlayer;

/** 法术强度查询的唯一装配点。 */
public final class SpellCombatValues {
    /**
     * volatile makes the function written by install visible to power in other threads.
     */
    private static volatile ToDoubleFunction<ServerPlayer> spellPower;

    private SpellCombatValues() {
    }

    public static synchronized void install(ToDoubleFunction<ServerPlayer> source) {
        Objects.requireNonNull(source);
        if (spellPower != null) throw new IllegalStateException("法术伤害属性查询已装配");
        spellPower = source;
    }

    public static double power(ServerPlayer player) {
        // Reading the field into a local means the null check and the call use the same value.
        var source = spellPower;
        if (source == null) throw new IllegalStateException("法术伤害属性查询尚未装配");
        return source.applyAsDouble(player);
    }
}
