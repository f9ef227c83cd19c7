// Stand-in for Iris's WorldRenderingPhase: only the members this project calls.
package net.irisshaders.iris.pipeline;

import net.minecraft.client.renderer.RenderType;

public enum WorldRenderingPhase {
    NONE, TERRAIN_SOLID, TERRAIN_TRANSLUCENT, TRIPWIRE;

    public static WorldRenderingPhase fromTerrainRenderType(RenderType type) {
        if (type == RenderType.solid()) return TERRAIN_SOLID;
        if (type == RenderType.translucent()) return TERRAIN_TRANSLUCENT;
        if (type == RenderType.tripwire()) return TRIPWIRE;
        // Unmatched types give NONE here; Iris throws instead.
        return NONE;
    }
}
