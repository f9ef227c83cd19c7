// Stand-in for Sable's ClientSubLevel: only the members this project calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

public class ClientSubLevel extends SubLevel {
    /** The logical pose of the tick before. */
    private final Pose3d lastPose = new Pose3d();

    public ClientSubLevel(UUID id, LevelPlot plot) {
        super(id, plot);
    }

    /** The pose between the last tick's and this tick's. */
    public Pose3dc renderPose(float partial) {
        Pose3d pose = new Pose3d();
        lastPose.position().lerp(logicalPose().position(), partial, pose.position());
        lastPose.orientation().slerp(logicalPose().orientation(), partial, pose.orientation());
        return pose;
    }
}
