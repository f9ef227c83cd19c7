// Stand-in for Mo' Bends' SmoothOrientation: only the members this project calls.
package goblinbob.mobends.lib.math;

/**
 * A bone orientation: the animated target (end) and the one drawn (smooth). Instant steps and
 * finish() carry the target over to the drawn one at once.
 */
public class SmoothOrientation {
    private final Quaternion end = new Quaternion();
    private final Quaternion smooth = new Quaternion();

    public Quaternion getEnd() {
        return end;
    }

    public Quaternion getSmooth() {
        return smooth;
    }

    public SmoothOrientation set(float x, float y, float z, float w) {
        end.set(x, y, z, w);
        return this;
    }

    public SmoothOrientation set(SmoothOrientation other) {
        end.set(other.end);
        smooth.set(other.smooth);
        return this;
    }

    public SmoothOrientation identity() {
        end.set(0, 0, 0, 1);
        return finish();
    }

    public SmoothOrientation orientInstantX(float degrees) {
        end.set(Quaternion.axis(1, 0, 0, degrees));
        return finish();
    }

    /** Turns about the parent's Z axis. */
    public SmoothOrientation rotateInstantZ(float degrees) {
        end.product(Quaternion.axis(0, 0, 1, degrees), new Quaternion().set(end));
        return finish();
    }

    /** Turns about the bone's own Y axis. */
    public SmoothOrientation localRotateY(float degrees) {
        end.product(new Quaternion().set(end), Quaternion.axis(0, 1, 0, degrees));
        return this;
    }

    public SmoothOrientation finish() {
        smooth.set(end);
        return this;
    }
}
