// Stand-in for Sodium's MeshTaskSizeEstimator: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation;

public class MeshTaskSizeEstimator {
}
