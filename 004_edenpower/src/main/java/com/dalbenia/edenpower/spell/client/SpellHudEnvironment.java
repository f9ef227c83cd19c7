/*
 * Holds the single installed Source for the spell HUD: a lifecycle sync call, an animation tick
 * counter, whether mana is ready, and the current mana. install is accepted once, and source()
 * throws IllegalStateException until it has run.
 */
package com.dalbenia.edenpower.spell.client;

import java.util.Objects;

public final class SpellHudEnvironment {
    private static volatile Source source;

    private SpellHudEnvironment() {}

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("法术 HUD 环境已装配");
        }
        source = value;
    }

    public static Source source() {
        Source value = source;
        if (value == null) {
            throw new IllegalStateException("法术 HUD 环境尚未装配");
        }
        return value;
    }

    public interface Source {
        void syncLifecycle();
        long animationTicks();
        boolean manaReady();
        float mana();
    }
}
