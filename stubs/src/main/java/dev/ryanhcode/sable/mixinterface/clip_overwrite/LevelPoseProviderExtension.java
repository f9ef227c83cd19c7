// Stand-in for Sable's LevelPoseProviderExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Function;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

public interface LevelPoseProviderExtension {
    void sable$pushPoseSupplier(Function<SubLevel, Pose3dc> supplier);

    void sable$popPoseSupplier();

    Pose3dc sable$getPose(SubLevel subLevel);
}
