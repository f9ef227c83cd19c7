// Stand-in for Mo' Bends' GlHelper: only the members this project calls.
package goblinbob.mobends.core.util;

import com.mojang.blaze3d.vertex.PoseStack;

import goblinbob.mobends.lib.math.Quaternion;

import org.joml.Quaternionf;

public final class GlHelper {
    private GlHelper() {
    }

    public static void rotate(PoseStack stack, Quaternion rotation) {
        stack.mulPose(new Quaternionf(rotation.x, rotation.y, rotation.z, rotation.w));
    }
}
