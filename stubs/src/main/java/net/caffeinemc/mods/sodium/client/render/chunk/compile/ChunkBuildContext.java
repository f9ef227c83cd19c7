// Stand-in for Sodium's ChunkBuildContext: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

/** A worker's scratch buffers for meshing. */
public class ChunkBuildContext {
}
