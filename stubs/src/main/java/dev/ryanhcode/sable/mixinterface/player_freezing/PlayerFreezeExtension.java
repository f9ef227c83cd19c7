// Stand-in for Sable's PlayerFreezeExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.player_freezing;

import java.util.UUID;
import org.joml.Vector3d;

public interface PlayerFreezeExtension {
    void sable$freezeTo(UUID subLevel, Vector3d localPosition);
}
