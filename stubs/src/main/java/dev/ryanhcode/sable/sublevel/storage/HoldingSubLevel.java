// Stand-in for Sable's HoldingSubLevel: only the members this project calls.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

/** A sub-level that is saved away, not loaded: where it is stored, and what was stored. */
public record HoldingSubLevel(GlobalSavedSubLevelPointer pointer, SubLevelData data) {
}
