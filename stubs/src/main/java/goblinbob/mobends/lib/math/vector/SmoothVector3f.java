// Stand-in for Mo' Bends' SmoothVector3f: only the members this project calls.
package goblinbob.mobends.lib.math.vector;

import org.joml.Vector3f;

/** An animated offset: the target (end) and the drawn value. Setting it moves both at once. */
public class SmoothVector3f {
    public final Vector3f end = new Vector3f();
    private final Vector3f smooth = new Vector3f();

    public float getX() {
        return smooth.x;
    }

    public float getY() {
        return smooth.y;
    }

    public float getZ() {
        return smooth.z;
    }

    public void set(float x, float y, float z) {
        end.set(x, y, z);
        smooth.set(x, y, z);
    }

    public void setY(float y) {
        end.y = smooth.y = y;
    }

    public void setZ(float z) {
        end.z = smooth.z = z;
    }
}
