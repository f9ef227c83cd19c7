/*
 * Puts a living entity into a still preview pose before it is drawn. hovering answers in order:
 * entity-type tags, a reflective canFly getter, the mount helper's dragon check, and finally
 * flying types, flying navigation or any reflected flight setter. prepare uses that answer to
 * clear sitting, rest and motion state, zero every rotation and pin previous positions to the
 * current one, then hands over to EdenMountPortraitPose. Each class's reflective Bridge is built
 * once and cached.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only preview pose policy for living pets. It clears transient sitting/resting state and decides whether
 * the pet hovers from entity-type tags, reflective bridge methods, mount knowledge, flying types and flight
 * navigation.
 */
public final class PetPortraitPose {
    /**
     * Both tags live in the eden_power namespace. STAND is checked first, so a type carrying both
     * tags stands.
     */
    private static final TagKey<EntityType<?>> HOVER = tag("pet_preview_hovering");
    private static final TagKey<EntityType<?>> STAND = tag("pet_preview_standing");
    /**
     * ClassValue builds a Bridge lazily for each entity class and keeps it, so the method lookups
     * run once per class.
     */
    private static final ClassValue<Bridge> BRIDGES = new ClassValue<>() {
        @Override protected Bridge computeValue(Class<?> type) { return new Bridge(type); }
    };
    private PetPortraitPose() {}
    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", name));
    }
    /** Whether the pet should be previewed hovering rather than standing. */
    static boolean hovering(LivingEntity pet) {
        if (pet.getType().is(STAND)) return false;
        if (pet.getType().is(HOVER)) return true;
        // A canFly result overrides every check below it. Null means there is no usable getter or
        // the call failed.
        Boolean capability = BRIDGES.get(pet.getClass()).capability(pet); if (capability != null) return capability;
        if (EdenMountPortraitPose.isFlyingDragon(pet.getClass())) return true;
        return pet instanceof FlyingMob || pet instanceof FlyingAnimal || pet instanceof Bat
            || pet instanceof Mob mob && mob.getNavigation() instanceof FlyingPathNavigation
            || BRIDGES.get(pet.getClass()).hasFlightState();
    }

    /** Normalizes the pet's state into a still, front-facing preview pose. */
    public static void prepare(LivingEntity pet) {
        boolean hovering = hovering(pet);
        // Tamed pets are unsat here. The bridge then sets each rest setter it found to false and
        // each flight setter to the hovering answer.
        if (pet instanceof TamableAnimal tame) { tame.setOrderedToSit(false); tame.setInSittingPose(false); }
        Bridge bridge = BRIDGES.get(pet.getClass()); bridge.apply(pet, hovering);
        if (pet instanceof Bat bat) bat.setResting(false);
        pet.setPose(Pose.STANDING); pet.setYRot(0F); pet.yRotO = 0F; pet.setXRot(0F); pet.xRotO = 0F;
        pet.yBodyRot = 0F; pet.yBodyRotO = 0F; pet.yHeadRot = 0F; pet.yHeadRotO = 0F; pet.setDeltaMovement(Vec3.ZERO);
        // Making the previous and old positions equal the current one means frame interpolation
        // leaves the pet in place.
        pet.xo = pet.getX(); pet.yo = pet.getY(); pet.zo = pet.getZ(); pet.xOld = pet.getX(); pet.yOld = pet.getY(); pet.zOld = pet.getZ();
        // Hovering pets are marked airborne with no gravity, and the Parrot and Bat idle poses
        // read this state through onGround.
        pet.setOnGround(!hovering); pet.setNoGravity(hovering); pet.fallDistance = 0F;
        pet.walkAnimation.setSpeed(0F); pet.walkAnimation.update(0F, 1F);
        pet.attackAnim = 0F; pet.oAttackAnim = 0F; pet.setSprinting(false); pet.setSwimming(false); pet.setShiftKeyDown(false);
        if (pet instanceof Mob mob) mob.setNoAi(true);
        pet.setInvisible(false); pet.clearFire();
        EdenMountPortraitPose.prepare(pet, hovering);
    }

    /** Per-class reflective bridge to common flight and resting getter/setter pairs. */
    static final class Bridge {
        private final Method canFly; private final List<Method> flight = new ArrayList<>(), rest = new ArrayList<>();
        /**
         * A pair is kept only when the is-getter returns boolean or Boolean and a public,
         * non-static, void setter taking boolean exists. For example, a class with isSitting but
         * no setSitting adds nothing to rest.
         */
        Bridge(Class<?> type) { canFly = getter(type, "canFly"); pair(type, flight, "isFlying", "setFlying"); pair(type, flight, "isHovering", "setHovering"); pair(type, flight, "isFlightActive", "setFlightActive"); pair(type, rest, "isSitting", "setSitting"); pair(type, rest, "isSleeping", "setSleeping"); pair(type, rest, "isResting", "setResting"); pair(type, rest, "isDancing", "setDancing"); pair(type, rest, "isEating", "setEating"); pair(type, rest, "isRearing", "setRearing"); }
        boolean hasFlightState() { return !flight.isEmpty(); }
        Boolean capability(Object pet) {
            if (canFly == null) return null;
            // Any reflective or runtime failure counts as no answer, so hovering falls through to
            // the type checks.
            try { return (Boolean) canFly.invoke(pet); } catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
        }
        void apply(Object pet, boolean hovering) { for (Method setter : rest) set(setter, pet, false); for (Method setter : flight) set(setter, pet, hovering); }
        /**
         * getMethod sees only public methods, including inherited ones, and a getter with any
         * other return type counts as absent.
         */
        private static Method getter(Class<?> type, String name) { try { Method method = type.getMethod(name); return method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class ? method : null; } catch (ReflectiveOperationException | SecurityException ignored) { return null; } }
        private static void pair(Class<?> type, List<Method> result, String get, String set) {
            if (getter(type, get) == null) return;
            try { Method method = type.getMethod(set, boolean.class); if (method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())) result.add(method); } catch (ReflectiveOperationException | SecurityException ignored) {}
        }
        /**
         * Setter failures are swallowed, so one failing accessor does not stop the others in
         * apply.
         */
        private static void set(Method method, Object pet, boolean value) { try { method.invoke(pet, value); } catch (ReflectiveOperationException | RuntimeException ignored) {} }
    }
}
