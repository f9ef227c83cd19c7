/*
 * Decides how a pet's vertical movement is held, for PetMovement. mode checks in a fixed order. It
 * starts with ground or fluid contact and the landing tag, then adapters registered per entity
 * type. Next come a reflection probe cached per class through ClassValue, the hovering tag and
 * vanilla flying types. Last are reflected boolean flight getters. The first check that decides
 * returns.
 */
package com.dalbenia.edenpower.pet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;

public final class PetMountFlight {
    /**
     * In PetMovement, HOVER holds the pet's height and NATURAL and LAND allow only downward
     * motion. LAND also drives a growing descent each tick while the pet is airborne.
     */
    public enum Mode { NATURAL, HOVER, LAND }

    private static final TagKey<EntityType<?>> LAND = tag("pet_park_landing");
    private static final TagKey<EntityType<?>> HOVER = tag("pet_park_hovering");
    private static final Map<EntityType<?>, Function<LivingEntity, Mode>> ADAPTERS = new ConcurrentHashMap<>();

    /**
     * flying lists public no-argument boolean getters found by name. limited is true when any
     * stamina-like getter returns a number.
     */
    private record Probe(List<Method> flying, boolean limited) {}

    private static final ClassValue<Probe> PROBES = new ClassValue<>() {
        @Override
        protected Probe computeValue(Class<?> type) {
            boolean limited = false;
            // Any one of these names with a numeric return type marks the class as
            // stamina-limited.
            for (String name : new String[]{"getStamina", "getFlightStamina", "getMaxStamina", "getFlightEnergy"}) {
                Method method = method(type, name);
                if (method != null && (Number.class.isAssignableFrom(method.getReturnType())
                        || method.getReturnType() == int.class || method.getReturnType() == float.class
                        || method.getReturnType() == double.class || method.getReturnType() == long.class)) limited = true;
            }
            List<Method> flying = new ArrayList<>();
            for (String name : new String[]{"isFlying", "isHovering", "isFlightActive"}) {
                Method method = method(type, name);
                if (method != null && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    flying.add(method);
                }
            }
            return new Probe(List.copyOf(flying), limited);
        }
    };

    private PetMountFlight() {}

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", name));
    }

    private static Method method(Class<?> type, String name) {
        // getMethod finds only public methods, inherited ones included; any lookup failure is
        // treated as absent.
        try { return type.getMethod(name); } catch (ReflectiveOperationException | SecurityException ignored) { return null; }
    }

    public static void register(EntityType<?> type, Function<LivingEntity, Mode> adapter) {
        // Both arguments must be non-null; registering the same type again replaces the earlier
        // adapter.
        ADAPTERS.put(Objects.requireNonNull(type), Objects.requireNonNull(adapter));
    }

    static Mode mode(LivingEntity mount) {
        // Ground, water, bubble columns and lava always give NATURAL, before any tag or adapter is
        // asked.
        if (mount.onGround() || mount.isInWaterOrBubble() || mount.isInLava()) return Mode.NATURAL;
        if (mount.getType().is(LAND)) return Mode.LAND;
        Function<LivingEntity, Mode> adapter = ADAPTERS.get(mount.getType());
        if (adapter != null) {
            try {
                Mode mode = adapter.apply(mount);
                // A null result falls through to the probe; a RuntimeException from the adapter
                // gives NATURAL at once.
                if (mode != null) return mode;
            } catch (RuntimeException ignored) {
                return Mode.NATURAL;
            }
        }
        Probe probe = PROBES.get(mount.getClass());
        // This comes before the hover tests, so a stamina-limited mount lands even if it is tagged
        // as hovering.
        if (probe.limited()) return Mode.LAND;
        if (mount.getType().is(HOVER) || mount.isNoGravity() || mount instanceof FlyingMob
                || (mount instanceof FlyingAnimal flying && flying.isFlying())) return Mode.HOVER;
        for (Method flyingMethod : probe.flying()) {
            try {
                // Only Boolean.TRUE counts; getters that return false or throw are skipped and the
                // next one is tried.
                if (Boolean.TRUE.equals(flyingMethod.invoke(mount))) return Mode.HOVER;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return Mode.NATURAL;
    }
}
