// Stand-in for Minecraft's Axis: only the members this project calls.
// The rotations are JOML's.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180.0F));
    }
}
