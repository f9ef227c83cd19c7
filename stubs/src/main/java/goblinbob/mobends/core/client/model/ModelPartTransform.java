// Stand-in for Mo' Bends' ModelPartTransform: only the members this project calls.
package goblinbob.mobends.core.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import goblinbob.mobends.core.util.GlHelper;
import goblinbob.mobends.lib.math.SmoothOrientation;

import org.joml.Vector3f;

/** One model part's pivot (in model pixels) and rotation. */
public class ModelPartTransform {
    public final Vector3f position = new Vector3f();
    public final SmoothOrientation rotation = new SmoothOrientation();

    public void syncUp(ModelPartTransform other) {
        position.set(other.position);
        rotation.set(other.rotation);
    }

    public void applyPreTransform(PoseStack stack, float scale) {
        stack.translate(position.x * scale, position.y * scale, position.z * scale);
    }

    public void applyLocalTransform(PoseStack stack, float scale) {
        GlHelper.rotate(stack, rotation.getSmooth());
    }
}
