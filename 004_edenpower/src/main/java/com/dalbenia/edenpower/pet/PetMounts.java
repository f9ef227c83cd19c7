/*
 * Decides which entities count as mounts and whether an owner may ride their pet now. isMount
 * combines an exclusion tag, an inclusion tag and a structural class test cached per class.
 * mountProblem and rideProblem return an empty string when riding is allowed, or otherwise a short
 * reason code. tryRide rechecks ownership and state, then starts riding. It wraps the attempt with
 * PetMountArrival so the client is told to begin and, on failure, to cancel.
 */
package com.dalbenia.edenpower.pet;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;

public final class PetMounts {
    private static final TagKey<EntityType<?>> MOUNTS =
            tag("pet_auto_mounts");
    private static final TagKey<EntityType<?>> EXCLUDED =
            tag("pet_auto_mount_excluded");
    /**
     * Caches mountClass per entity class, so the reflective lookup runs once per class.
     */
    private static final ClassValue<Boolean> MOUNT_CLASSES = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) { return mountClass(type); }
    };

    private PetMounts() {}

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("eden_power", path));
    }

    public static boolean autoRide(int requestedAction, int resolvedAction) {
        // True only for this exact pair of values; any other combination gives false.
        return requestedAction == 12
                && resolvedAction == 4;
    }

    static boolean mountClass(Class<?> type) {
        // Non-living classes never qualify; horses and PlayerRideable or Saddleable classes always
        // do.
        if (!LivingEntity.class.isAssignableFrom(type)) return false;
        if (AbstractHorse.class.isAssignableFrom(type) || PlayerRideable.class.isAssignableFrom(type)
                || Saddleable.class.isAssignableFrom(type)) return true;
        try {
            // Otherwise a class qualifies when its public getControllingPassenger is declared
            // anywhere other than Entity, LivingEntity or Mob, meaning some class in its hierarchy
            // overrides it.
            Class<?> declaring = type.getMethod("getControllingPassenger").getDeclaringClass();
            return declaring != Entity.class && declaring != LivingEntity.class && declaring != Mob.class;
        } catch (ReflectiveOperationException | SecurityException ex) {
            return false;
        }
    }

    public static boolean isMount(Entity entity) {
        // The exclusion tag overrides both the inclusion tag and the class test.
        return entity instanceof LivingEntity
                && !entity.getType().is(EXCLUDED)
                && (entity.getType().is(MOUNTS)
                || MOUNT_CLASSES.get(entity.getClass()));
    }

    /// Empty means rideable; whether the player already rides is checked by rideProblem.
    static String mountProblem(Entity entity) {
        if (!isMount(entity)) return "not_mount";
        // The cast holds because isMount accepts only LivingEntity instances.
        if (((LivingEntity) entity).isBaby()) return "baby";
        if (entity.isVehicle() || entity.isPassenger()) return "passengers";
        if (entity instanceof Mob mob && mob.isLeashed()) return "leashed";
        // Llamas skip the saddle check; any other Saddleable must be saddled.
        if (!(entity instanceof Llama) && entity instanceof Saddleable saddled && !saddled.isSaddled()) {
            return "saddle";
        }
        return "";
    }

    public static String rideProblem(ServerPlayer player, Entity entity) {
        String problem = mountProblem(entity);
        if (!problem.isEmpty()) return problem;
        // Mount reasons take precedence, so "already_riding" is reported only when the pet itself
        // is rideable.
        if (player.isPassenger()) return "already_riding";
        return "";
    }

    /// Mounts the owner with `force=false`; the client arrival state is
    /// cancelled again if riding does not start.
    public static boolean tryRide(ServerPlayer player, Entity entity) {
        // The player must own the pet, both must be alive and present in the same level, and the
        // player must not be a spectator.
        if (!player.isAlive() || player.isSpectator() || player.isRemoved()
                || !entity.isAlive() || entity.isRemoved() || entity.level() != player.level()
                || !player.getUUID().equals(PetTypes.owner(entity)) || !rideProblem(player, entity).isEmpty()) {
            return false;
        }
        // The arrival payload goes out before the attempt; the finally block withdraws it whenever
        // ridden stays false, including when startRiding throws.
        PetMountArrival.begin(player, entity);
        boolean ridden = false;
        try {
            // Success also requires the player's vehicle to be this pet afterwards, not only a
            // true return from startRiding.
            ridden = player.startRiding(entity, false) && player.getVehicle() == entity;
            return ridden;
        } finally {
            if (!ridden) PetMountArrival.cancel(player, entity);
        }
    }
}
