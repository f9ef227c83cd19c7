// Stand-in for Sable's TrackingPoint: only the members this project calls.
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

import org.joml.Vector3d;

/** A point that follows a sub-level: local coordinates there, or world ones when not on one. */
public record TrackingPoint(boolean inSubLevel, UUID subLevelID, GlobalSavedSubLevelPointer lastSavedSubLevelPointer,
                            Vector3d point, Vector3d worldPoint) {
}
