// Stand-in for NeoForge's ModelDataManager: only the members this project calls.
package net.neoforged.neoforge.client.model.data;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

/** The model data that block entities supply, per position; no block entity here supplies any. */
public class ModelDataManager {
    public ModelDataManager(Level level) {
    }

    /** The entries inside one chunk section. */
    public Map<BlockPos, ModelData> getAt(SectionPos pos) {
        return Map.of();
    }
}
