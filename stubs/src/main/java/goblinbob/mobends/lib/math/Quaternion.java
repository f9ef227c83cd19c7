// Stand-in for Mo' Bends' Quaternion: only the members this project calls.
package goblinbob.mobends.lib.math;

/** A rotation quaternion, identity when new. */
public class Quaternion {
    public float x, y, z, w = 1.0F;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion set(Quaternion other) {
        return set(other.x, other.y, other.z, other.w);
    }

    /** a * b into this. */
    Quaternion product(Quaternion a, Quaternion b) {
        return set(a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    /** Rotation of the given degrees about a unit axis. */
    static Quaternion axis(float ax, float ay, float az, float degrees) {
        double half = Math.toRadians(degrees) / 2.0;
        float s = (float) Math.sin(half);
        return new Quaternion().set(ax * s, ay * s, az * s, (float) Math.cos(half));
    }
}
