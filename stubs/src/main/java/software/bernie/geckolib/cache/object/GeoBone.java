// Stand-in for GeckoLib's GeoBone: only the members this project calls.
package software.bernie.geckolib.cache.object;

/** One named bone of a baked model, with its pivot and the pose set on it this frame. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final float pivotX, pivotY, pivotZ;
    private float posX, posY, posZ, rotX, rotY, rotZ, scaleX = 1, scaleY = 1, scaleZ = 1;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public GeoBone getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public void updatePosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void updateScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }
}
