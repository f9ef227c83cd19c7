// Stand-in for Iris's ImmediateState: only the members this project calls.
package net.irisshaders.iris.vertices;

public final class ImmediateState {
    public static final ThreadLocal<Boolean> skipExtension = ThreadLocal.withInitial(() -> false);
    public static boolean isRenderingLevel;

    private ImmediateState() {
    }
}
