/*
 * Puts Eden Mount dragon entities into a fixed preview pose by calling their setters through
 * reflection, so there is no compile-time dependency on that mod. A ClassValue builds one Adapter
 * per entity class on first use. The Adapter checks by superclass name whether the class descends
 * from the dragon base classes, and it looks up each setter once. prepare applies the pose through
 * that cached Adapter, and isFlyingDragon reads its cached flag.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.LivingEntity;

/** 通过反射调整 Eden Mount 龙实体在预览中的姿态。 */
final class EdenMountPortraitPose {
    /**
     * Class names are compared as strings along the superclass chain, so the checks simply return
     * false when Eden Mount is absent.
     */
    private static final String BASE =
        "com.GACMD.edenmount.entity.base.dragon.ADragonBase";
    private static final String FLYING =
        "com.GACMD.edenmount.entity.base.dragon.ADragonBaseFlyingRideable";
    /**
     * One Adapter is computed per entity class on the first lookup and then reused, so the
     * superclass walk and the method lookups run once per class.
     */
    private static final ClassValue<Adapter> ADAPTERS = new ClassValue<>() {
        @Override
        protected Adapter computeValue(Class<?> type) {
            return new Adapter(type);
        }
    };

    private EdenMountPortraitPose() {}

    /** 类型是否继承自 Eden Mount 的可骑乘飞龙基类。 */
    static boolean isFlyingDragon(Class<?> type) {
        return ADAPTERS.get(type).flying;
    }

    /**
     * Does nothing for entities outside the Eden Mount dragon hierarchy; hover is forwarded to the
     * flight setter.
     */
    static void prepare(LivingEntity pet, boolean hover) {
        Adapter adapter = ADAPTERS.get(pet.getClass());
        if (!adapter.supported) return;
        adapter.apply(pet, hover);
    }

    /**
     * Walks from type up through getSuperclass until it reaches null, comparing fully qualified
     * names, so interfaces are never matched.
     */
    private static boolean inherits(Class<?> type, String name) {
        for (Class<?> current = type; current != null;
            current = current.getSuperclass()) {
            if (current.getName().equals(name)) return true;
        }
        return false;
    }

    static final class Adapter {
        final boolean supported;
        final boolean flying;
        private final Method commands;
        private final Method sleeping;
        private final Method gui;
        private final Method flight;
        private final Method landing;
        private final Method up;
        private final Method down;
        private final Method rotation;
        private final Method attack;
        private final Method fire;
        /**
         * Set after the first failed setter call, so each Adapter logs at most one warning.
         */
        private boolean warned;

        /**
         * Each setter is looked up on its own. A missing one leaves its field null and set skips
         * it, so classes with only some of these setters still get the ones they have.
         */
        Adapter(Class<?> type) {
            supported = inherits(type, BASE);
            flying = inherits(type, FLYING);
            commands = method(type, "setCommands", int.class);
            sleeping = method(type, "setIsDragonSleeping", boolean.class);
            gui = method(type, "setIsRenderedOnGUI", boolean.class);
            flight = method(type, "setIsFlying", boolean.class);
            landing = method(type, "setIsLanding", boolean.class);
            up = method(type, "setIsGoingUp", boolean.class);
            down = method(type, "setIsGoingDown", boolean.class);
            rotation = method(type, "setRotationState", int.class);
            attack = method(type, "setTicksSinceLastAttack", int.class);
            fire = method(type, "setMarkFired", boolean.class);
        }

        /**
         * Clears commands, sleep, attack, firing, rotation and the landing/up/down flags, marks
         * the entity as rendered on a GUI, and finally writes hover into the flight flag.
         */
        void apply(Object pet, boolean hover) {
            if (!supported) return;
            set(commands, pet, 0);
            set(sleeping, pet, false);
            set(gui, pet, true);
            set(attack, pet, -1);
            set(fire, pet, false);
            set(rotation, pet, 0);
            set(landing, pet, false);
            set(up, pet, false);
            set(down, pet, false);
            set(flight, pet, hover);
        }

        /**
         * Accepts only public instance methods, inherited ones included, that take exactly this
         * parameter type and return void; anything else, or a lookup failure, yields null.
         */
        private static Method method(Class<?> type, String name,
            Class<?> parameter) {
            try {
                Method result = type.getMethod(name, parameter);
                return result.getReturnType() == void.class
                    && !Modifier.isStatic(result.getModifiers()) ? result : null;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return null;
            }
        }

        /**
         * Failures, including exceptions thrown by the setter itself, are swallowed so one bad
         * setter does not stop the rest of apply.
         */
        private void set(Method method, Object pet, Object value) {
            if (method == null) return;
            try {
                method.invoke(pet, value);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                if (!warned) {
                    warned = true;
                    Edenpower.LOGGER.warn(
                        "eden:mount 宠物预览姿态适配失败：类型={}，接口={}",
                        pet.getClass().getName(), method.getName(), ex);
                }
            }
        }
    }
}
