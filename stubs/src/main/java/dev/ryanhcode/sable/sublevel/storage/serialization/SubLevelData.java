// Stand-in for Sable's SubLevelData: only the members this project calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;

public record SubLevelData(UUID uuid, Pose3d pose) {
}
