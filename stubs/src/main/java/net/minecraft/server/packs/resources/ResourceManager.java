// Stand-in for Minecraft's ResourceManager: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under the folder (in any namespace) whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);
}
