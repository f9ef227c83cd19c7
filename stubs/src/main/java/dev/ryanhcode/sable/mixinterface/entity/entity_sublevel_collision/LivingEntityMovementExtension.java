// Stand-in for Sable's LivingEntityMovementExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import org.joml.Vector3d;

public interface LivingEntityMovementExtension {
    Vector3d sable$getInheritedVelocity();
}
