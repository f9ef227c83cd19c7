/*
 * Holds one process-wide Mana port that spell code reaches through mana(). install must run once
 * before the first mana() call; otherwise that call throws IllegalStateException.
 */
package com.dalbenia.edenpower.impl.spell;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 施法所需的玩家法力端口。 */
public final class SpellExecutionEnvironment {
    /**
     * volatile lets mana() see the installed port without taking install's lock.
     */
    private static volatile Mana mana;

    private SpellExecutionEnvironment() {}

    /** 法力端口只允许装配一次。 */
    public static synchronized void install(Mana target) {
        Objects.requireNonNull(target, "施法法力端口不能为空");
        if (mana != null) throw new IllegalStateException("施法法力端口已装配");
        mana = target;
    }

    public static Mana mana() {
        Mana value = mana;
        if (value == null) throw new IllegalStateException("施法法力端口尚未装配");
        return value;
    }

    public interface Mana {
        float current(ServerPlayer player);

        float maximum(ServerPlayer player);

        void set(ServerPlayer player, float value);

        void committed(ServerPlayer player, float amount);
    }
}
