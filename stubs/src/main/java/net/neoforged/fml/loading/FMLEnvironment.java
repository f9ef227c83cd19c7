// Stand-in for FML's FMLEnvironment: only the members this project calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side; the host sets it before constructing the mods. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
