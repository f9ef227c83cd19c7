package com.dalbenia.edenpower.impl.server.deathcrystal;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.server.compat.CorpseCompat;

/** Typed access to the death crystal config and the policy for sharing drops with Corpse. */
public final class DeathCrystalConfig {
    private DeathCrystalConfig() {}

    public enum Owner { CORPSE, CRYSTAL }
    public enum Expire { DESTROY, DROP }

    public static boolean enabled() {
        return Config.DEATH_CRYSTAL_ENABLED.get();
    }

    /**
     * Whether the crystal takes the death drops. With Corpse present this is only
     * the case when the handler is set to "crystal".
     */
    public static boolean handlesDrops() {
        return crystalTakesDrops(enabled(), CorpseCompat.isPresent(),
                Config.DEATH_CRYSTAL_HANDLER.get());
    }

    /** Pure policy, independent of the loaded config. */
    public static boolean crystalTakesDrops(boolean enabled, boolean corpsePresent, String raw) {
        if (!enabled) return false;
        if (corpsePresent
                && !"crystal".equalsIgnoreCase(raw == null ? "" : raw.trim())) return false;
        return true;
    }

    /** Which handler currently owns the death drops. */
    public static Owner owner() {
        return handlesDrops() ? Owner.CRYSTAL : Owner.CORPSE;
    }

    /**
     * Tags are needed whenever either handler may take drops, even with the crystal disabled.
     */
    public static boolean originTagsNeeded() {
        return CorpseCompat.isPresent() || handlesDrops();
    }

    /**
     * At 20 ticks per second, 30 minutes gives 36000 ticks.
     */
    public static int lifetimeTicks() {
        return Config.DEATH_CRYSTAL_LIFETIME_MINUTES.get() * 60 * 20;
    }

    public static double collectRadius() {
        return Config.DEATH_CRYSTAL_RADIUS.get();
    }

    public static double flySpeed() {
        return Config.DEATH_CRYSTAL_SPEED.get();
    }

    /**
     * Any value other than "drop" (ignoring case) means DESTROY.
     */
    public static Expire expireBehavior() {
        return "drop".equalsIgnoreCase(Config.DEATH_CRYSTAL_EXPIRE_BEHAVIOR.get())
                ? Expire.DROP : Expire.DESTROY;
    }
}
