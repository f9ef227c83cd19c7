// Stand-in for Mo' Bends' DataUpdateHandler: only the members this project calls.
package goblinbob.mobends.core.client.event;

public final class DataUpdateHandler {
    /** Partial tick of the frame being animated. */
    public static float partialTicks;

    private DataUpdateHandler() {
    }
}
