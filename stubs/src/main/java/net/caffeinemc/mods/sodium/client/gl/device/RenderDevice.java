// Stand-in for Sodium's RenderDevice: only the members this project calls.
package net.caffeinemc.mods.sodium.client.gl.device;

/** Sodium's GL device: nothing to guard without a GL context. */
public final class RenderDevice {
    private RenderDevice() {
    }

    public static void enterManagedCode() {
    }

    public static void exitManagedCode() {
    }
}
