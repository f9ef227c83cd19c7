/*
 * Passes every entity's movement vector through PetMovement.constrain before Entity.move uses it.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.pet.PetMovement;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class PetMountMovementMixin {
    /**
     * argsOnly targets the movement parameter. The returned Vec3 replaces it for the whole call,
     * for all entities, not only pets.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 eden_power$parkedMovement(Vec3 movement) {
        return PetMovement.constrain((Entity) (Object) this, movement);
    }
}
