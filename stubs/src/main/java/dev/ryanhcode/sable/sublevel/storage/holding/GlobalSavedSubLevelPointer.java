// Stand-in for Sable's GlobalSavedSubLevelPointer: only the members this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.world.level.ChunkPos;

/** Where a saved sub-level lies: the storage chunk and its slot there. */
public record GlobalSavedSubLevelPointer(ChunkPos chunk, int slot) {
}
