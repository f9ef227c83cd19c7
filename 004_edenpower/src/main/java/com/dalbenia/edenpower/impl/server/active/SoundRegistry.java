/*
 * Registers the mod's sound events under the eden_power namespace through a single
 * DeferredRegister and exposes each one as a holder. The fixed UI, movement and skill sounds are
 * static fields. The chant sounds are registered in a loop, one for each tick length returned by
 * ChantAudioTiming.variants(), and chant looks them up by that length. All registrations are made
 * while the class initializes, and register(eventBus) must then attach the DeferredRegister to the
 * bus so the game registry is filled. Holders resolve only after that has happened.
 */
package com.dalbenia.edenpower.impl.server.active;

import com.dalbenia.edenpower.impl.server.skills.active.ChantAudioTiming;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class SoundRegistry {

    /**
     * Pitch multiplier against the normal 1.0. A sound played at 0.5 runs at half rate, which
     * makes it an octave lower.
     */
    public static final float EXCHANGE_FAIL_PITCH = 0.5f;
    /**
     * Every entry registers under the same string it uses as the ResourceLocation path, so each
     * event id is eden_power:<name> and the registry name and the sound id never diverge.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "eden_power");
    // UI点击音效
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_CLICK_2 = SOUND_EVENTS.register("ui-click_2",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "ui-click_2")));
    /**
     * createVariableRangeEvent makes the audible range scale with the volume the sound is played
     * at, rather than using a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_CLICK_3 = SOUND_EVENTS.register("ui-click_3",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "ui-click_3")));
    // 升级
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVEL_UP_SOUND = SOUND_EVENTS.register("level_up_sound",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "level_up_sound")));
    // 水上步行
    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_WALK_STEP = SOUND_EVENTS.register("water_walk_step",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "water_walk_step")));
    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_WALK_SPRINT = SOUND_EVENTS.register("water_walk_sprint",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "water_walk_sprint")));
    // 技能音效
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOCK = SOUND_EVENTS.register("shock",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "shock")));
    public static final DeferredHolder<SoundEvent, SoundEvent> ICE = SOUND_EVENTS.register("ice",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "ice")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_HOMECOMING_DRAW = SOUND_EVENTS.register("soul_homecoming_draw",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_draw")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_HOMECOMING_OPEN = SOUND_EVENTS.register("soul_homecoming_open",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "soul_homecoming_open")));
    public static final DeferredHolder<SoundEvent, SoundEvent> EARTH_SHOCK_CAST = SOUND_EVENTS.register("earth_shock_cast",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "earth_shock_cast")));
    public static final DeferredHolder<SoundEvent, SoundEvent> EARTH_SHOCK_HIT = SOUND_EVENTS.register("earth_shock_hit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "earth_shock_hit")));
    public static final DeferredHolder<SoundEvent, SoundEvent> FIREBALL_CAST = SOUND_EVENTS.register("fireball_cast",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "fireball_cast")));
    public static final DeferredHolder<SoundEvent, SoundEvent> METEOR_FALL = SOUND_EVENTS.register("meteor_fall",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "meteor_fall")));
    public static final DeferredHolder<SoundEvent, SoundEvent> FIREBALL_HIT = SOUND_EVENTS.register("fireball_hit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "fireball_hit")));
    public static final DeferredHolder<SoundEvent, SoundEvent> FROST_ARROW_HIT = SOUND_EVENTS.register("frost_arrow_hit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "frost_arrow_hit")));
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAIN_LIGHTNING_HIT = SOUND_EVENTS.register("chain_lightning_hit",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "chain_lightning_hit")));
    public static final DeferredHolder<SoundEvent, SoundEvent> PHANTOM_SCYTHE_CAST = SOUND_EVENTS.register("phantom_scythe_cast",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "phantom_scythe_cast")));
    public static final DeferredHolder<SoundEvent, SoundEvent> PHANTOM_SCYTHE_SWING = SOUND_EVENTS.register("phantom_scythe_swing",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", "phantom_scythe_swing")));
    /**
     * This field must stay below SOUND_EVENTS, because static fields initialize in source order.
     * If it were moved above, registerChants would call register on a still-null field.
     */
    private static final Map<Integer, DeferredHolder<SoundEvent, SoundEvent>> CHANTS = registerChants();

    private static Map<Integer, DeferredHolder<SoundEvent, SoundEvent>> registerChants() {
        var events = new LinkedHashMap<Integer, DeferredHolder<SoundEvent, SoundEvent>>();
        for (int ticks : ChantAudioTiming.variants()) {
            String name = ChantAudioTiming.eventName(ticks);
            // Each lambda captures its own loop-local name, so every supplier builds the event for
            // its own tick length and not for the last one.
            events.put(ticks, SOUND_EVENTS.register(name,
                    () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("eden_power", name))));
        }
        // Map.copyOf returns an unmodifiable map with no guaranteed iteration order, so the
        // LinkedHashMap ordering is lost. Lookups by tick count are unaffected.
        return java.util.Map.copyOf(events);
    }

    /**
     * sampleTicks must be one of the registered variants. Any other value makes CHANTS.get return
     * null, and the call throws NullPointerException. Even a known value only resolves once the
     * registry has been populated.
     */
    public static SoundEvent chant(int sampleTicks) {
        return CHANTS.get(sampleTicks).get();
    }

    /**
     * ActiveSkillAudio.init runs before the register is attached. A DeferredRegister accepts only
     * one event bus, and every entry must be added before the bus fires the registry event, so
     * this is called once.
     */
    public static void register(IEventBus eventBus) {
        ActiveSkillAudio.init();
        SOUND_EVENTS.register(eventBus);
    }

}
