// Stand-in for Sable's SubLevel: only the members this project calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

/** A moving piece of world: its blocks sit in a plot and its pose places them in the world. */
public abstract class SubLevel implements SubLevelAccess {
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private boolean removed;

    protected SubLevel(UUID id, LevelPlot plot) {
        this.id = id;
        this.plot = plot;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    @Override
    public Pose3d logicalPose() {
        return logicalPose;
    }

    public boolean isRemoved() {
        return removed;
    }
}
