// Stand-in for Sable's EntityMovementExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    void sable$setTrackingSubLevel(SubLevel subLevel);

    void sable$setLastTrackingSubLevelID(UUID id);
}
