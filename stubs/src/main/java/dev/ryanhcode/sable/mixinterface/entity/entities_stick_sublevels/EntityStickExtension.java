// Stand-in for Sable's EntityStickExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels;

import net.minecraft.world.phys.Vec3;

public interface EntityStickExtension {
    void sable$setPlotPosition(Vec3 plotPosition);
}
