// Stand-in for Minecraft's Camera: only the members this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Nothing here ever moves the camera, unlike Minecraft, whose setup call updates position and
 * rotation each frame.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private boolean detached;
    private float xRot;
    private float yRot;

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }
}
