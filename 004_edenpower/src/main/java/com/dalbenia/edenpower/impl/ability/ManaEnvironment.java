/*
 * Holds one installable lookup for a player's maximum mana and regeneration, plus a refresh call.
 * install rejects a null target or a second install, and attributes() throws until a target has
 * been installed.
 */
package com.dalbenia.edenpower.impl.ability;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** Opaque view of the mana owner's current attribute values. */
public final class ManaEnvironment {
    private static volatile Attributes attributes;

    private ManaEnvironment() {}

    public static synchronized void install(Attributes target) {
        Objects.requireNonNull(target);
        if (attributes != null) throw new IllegalStateException("法力属性查询已装配");
        attributes = target;
    }

    public static Attributes attributes() {
        var value = attributes;
        if (value == null) throw new IllegalStateException("法力属性查询尚未装配");
        return value;
    }

    public interface Attributes {
        float maximum(ServerPlayer player);
        float regeneration(ServerPlayer player);
        void refresh(ServerPlayer player);
    }
}
