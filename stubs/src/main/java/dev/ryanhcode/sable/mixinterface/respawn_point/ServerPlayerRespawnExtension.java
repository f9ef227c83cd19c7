// Stand-in for Sable's ServerPlayerRespawnExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.respawn_point;

import java.util.UUID;

public interface ServerPlayerRespawnExtension {
    UUID sable$getRespawnPoint();
}
