// Stand-in for Sodium's UploadResourceBudget: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation;

/** How much upload work a frame may still take. */
public interface UploadResourceBudget {
}
