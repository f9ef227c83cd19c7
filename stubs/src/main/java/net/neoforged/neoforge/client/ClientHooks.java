// Stand-in for NeoForge's ClientHooks: only the members this project calls.
package net.neoforged.neoforge.client;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    /**
     * Ignores both arguments; NeoForge passes them into the event.
     */
    public static List<AddSectionGeometryEvent.AdditionalSectionRenderer> gatherAdditionalRenderers(BlockPos sectionOrigin, Level level) {
        return NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent()).getAdditionalRenderers();
    }
}
