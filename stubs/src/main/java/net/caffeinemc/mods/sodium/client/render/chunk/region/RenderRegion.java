// Stand-in for Sodium's RenderRegion: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

/** The block of sections whose meshes share GPU buffers. */
public class RenderRegion {
}
