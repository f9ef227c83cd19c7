/*
 * Declares every active-skill sound once as a static deferred holder, registered into
 * SoundRegistry.SOUND_EVENTS under the id "active_" plus a suffix. The same id becomes the path
 * under the eden_power namespace. All registrations run during class initialization, so calling
 * the empty init() is enough to queue them. That call must come before the deferred register's
 * registration event fires, because a NeoForge DeferredRegister refuses new entries after that
 * point. Play calls can then share VOLUME and RANGE instead of repeating the numbers.
 */
package com.dalbenia.edenpower.impl.util;

import com.dalbenia.edenpower.impl.server.active.SoundRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** 主动技能音效的完整注册表单，避免播放声音时的分散硬编码。 */
public final class ActiveSkillAudio {
    public static final float VOLUME = 2.0F;
    public static final int BASE_DISTANCE = 16;
    /**
     * Follows the game's rule that a sound is heard 16 blocks per unit of volume above 1. With
     * VOLUME at 2.0 this gives 32.0, and it stays in step if VOLUME changes.
     */
    public static final float RANGE = BASE_DISTANCE * VOLUME;

    public static final DeferredHolder<SoundEvent, SoundEvent> AMETHYST_BLOCK_CHIME = register("amethyst_chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMETHYST_BLOCK_BREAK = register("amethyst_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMETHYST_CLUSTER_BREAK = register("cluster_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMETHYST_BLOCK_HIT = register("amethyst_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEACON_POWER_SELECT = register("beacon_select");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEACON_AMBIENT = register("beacon_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_SONIC_BOOM = register("sonic_boom");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_EXPLODE = register("explode");
    public static final DeferredHolder<SoundEvent, SoundEvent> AERIAL_SLAM_IMPACT = register("aerial_slam_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVAGER_STEP = register("ravager_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDERMAN_TELEPORT = register("teleport");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREEZE_SHOOT = register("breeze_shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREEZE_WHIRL = register("breeze_whirl");
    public static final DeferredHolder<SoundEvent, SoundEvent> BAT_HURT = register("bat_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHTNING_BOLT_IMPACT = register("lightning_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIGHTNING_BOLT_THUNDER = register("lightning_thunder");

    private static DeferredHolder<SoundEvent, SoundEvent> register(String suffix) {
        // The id serves as both the registry name and the sound location path, so a sound
        // definition must exist for "eden_power:active_<suffix>".
        String id = "active_" + suffix;
        // A variable-range event scales its audible distance with the volume passed at play time,
        // which is what RANGE assumes.
        return SoundRegistry.SOUND_EVENTS.register(id,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", id)));
    }

    /**
     * Has no body on purpose: the call only forces class loading, which runs the static register
     * calls.
     */
    public static void init() {
    }

    private ActiveSkillAudio() {
    }
}
