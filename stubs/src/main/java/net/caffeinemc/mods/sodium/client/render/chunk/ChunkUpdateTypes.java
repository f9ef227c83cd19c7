// Stand-in for Sodium's ChunkUpdateTypes: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

/** Section update kinds are bit flags. */
public final class ChunkUpdateTypes {
    private ChunkUpdateTypes() {
    }

    public static int join(int first, int second) {
        return first | second;
    }
}
