/*
 * Finds the single pet mount a container screen belongs to. Horse-style screens expose it through
 * a mixin accessor. Other screens are searched by reflection over entity-typed instance fields
 * declared on the screen, its menu and their superclasses below the vanilla base classes. Field
 * lists are cached per class, and an answer is given only when exactly one distinct supported
 * mount is found.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.mixin.PetHorseInventoryAccessor;
import com.dalbenia.edenpower.pet.PetMounts;
import com.dalbenia.edenpower.pet.PetTypes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

final class PetMountInventoryTarget {
    // Accessible instance fields of entity type declared by screen or menu subclasses.
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            var fields = new ArrayList<Field>();
            // The walk ends before reaching either vanilla base class, or past Object when neither
            // is an ancestor.
            for (var c = type; c != null && c != AbstractContainerScreen.class
                    && c != AbstractContainerMenu.class; c = c.getSuperclass()) {
                for (var field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || !Entity.class.isAssignableFrom(field.getType())) continue;
                    try {
                        // A field that cannot be made accessible, by returning false or throwing,
                        // is skipped rather than failing the whole scan.
                        if (field.trySetAccessible()) fields.add(field);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // The immutable list is cached for the class by ClassValue.
            return List.copyOf(fields);
        }
    };

    private PetMountInventoryTarget() {}

    static LivingEntity resolve(AbstractContainerScreen<?> screen) {
        if (screen instanceof PetHorseInventoryAccessor horse) {
            // The accessor's entity is used only if it is a mount, with no fallback to the
            // reflective search.
            return PetMounts.isMount(horse.edenPower$mount()) ? horse.edenPower$mount() : null;
        }
        return unique(screen, screen.getMenu());
    }

    static LivingEntity unique(Object... holders) {
        LivingEntity result = null;
        for (var holder : holders) {
            for (var field : FIELDS.get(holder.getClass())) {
                try {
                    if (!(field.get(holder) instanceof LivingEntity entity)
                            || !PetTypes.supported(entity) || !PetMounts.isMount(entity)) continue;
                    // Two different mounts make the answer ambiguous, so null is returned; the
                    // same entity held by the screen and by its menu counts once.
                    if (result != null && result != entity) return null;
                    result = entity;
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        // Null when no field holds a supported mount.
        return result;
    }
}
