// Stand-in for Sable's SubLevelTrackingPointSavedData: only the members this project calls.
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** A level's tracking points by key. */
public class SubLevelTrackingPointSavedData {
    private static final Map<ServerLevel, SubLevelTrackingPointSavedData> BY_LEVEL = new WeakHashMap<>();

    private final Map<UUID, TrackingPoint> points = new HashMap<>();

    /**
     * This stub keeps the data only in memory, one instance per level in a weak map; Sable's saved
     * data is stored with the level.
     */
    public static SubLevelTrackingPointSavedData getOrLoad(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new SubLevelTrackingPointSavedData());
    }

    public TrackingPoint getTrackingPoint(UUID key) {
        return points.get(key);
    }

    public void setTrackingPoint(UUID key, TrackingPoint point) {
        points.put(key, point);
    }

    public void removeTrackingPoint(UUID key) {
        points.remove(key);
    }

    public Set<Map.Entry<UUID, TrackingPoint>> getAllTrackingPoints() {
        return points.entrySet();
    }
}
